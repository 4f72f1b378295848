/*
 * Stand-in for TalkingData's game account (com.tendcloud.tenddata.TDGAAccount): keeps the current
 * account and logs its settings.
 */
package com.tendcloud.tenddata;

import android.util.Log;

/**
 * Only keeps the latest account and logs each setting, where TalkingData's library reports them to
 * its servers.
 */
public class TDGAAccount {

    public enum AccountType {
        ANONYMOUS
    }

    static TDGAAccount current;

    private final String accountId;
    private AccountType accountType;
    private String gameServer;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    /** 账号设置：makes this id the current account. */
    public static TDGAAccount setAccount(String accountId) {
        current = new TDGAAccount(accountId);
        Log.i(TalkingDataGA.TAG, "account " + accountId);
        return current;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
        Log.i(TalkingDataGA.TAG, "account type " + this);
    }

    public void setGameServer(String gameServer) {
        this.gameServer = gameServer;
        Log.i(TalkingDataGA.TAG, "game server " + this);
    }

    @Override
    public String toString() {
        return accountId + "/" + accountType + "/" + gameServer;
    }
}

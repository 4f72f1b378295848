/*
 * Builds fragments by reflection, through the public no-argument constructor. Builder gathers
 * String, int and long values into a single Bundle and sets it as the new fragment's arguments in
 * build(). Creator makes a fragment with no arguments. Both go through newInstance, so both fail
 * the same way.
 */
package com.ss.union.login.sdk.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Makes the login screens: {@code create(X.class).put(key, value)...build()} gives a new X with
 * those values as its arguments; {@code of(X.class).create()} a new X without arguments.
 */
public class FragmentFactory {

    public static <T extends Fragment> Builder<T> create(Class<T> fragmentClass) {
        return new Builder<T>(fragmentClass);
    }

    public static <T extends Fragment> Creator<T> of(Class<T> fragmentClass) {
        return new Creator<T>(fragmentClass);
    }

    /** A new instance through the public no-argument constructor. */
    static <T extends Fragment> T newInstance(Class<T> fragmentClass) {
        // Any reflective failure, such as an abstract class or a constructor that is missing or
        // not public, becomes an unchecked IllegalStateException that names the class and keeps
        // the cause.
        try {
            return fragmentClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + fragmentClass.getName(), e);
        }
    }

    public static class Creator<T extends Fragment> {
        private final Class<T> fragmentClass;

        Creator(Class<T> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        public T create() {
            return newInstance(fragmentClass);
        }
    }

    public static class Builder<T extends Fragment> {
        private final Class<T> fragmentClass;
        /**
         * Each builder has one Bundle, so calling put again with the same key replaces the earlier
         * value.
         */
        private final Bundle args = new Bundle();

        Builder(Class<T> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        public Builder<T> put(String key, String value) {
            args.putString(key, value);
            return this;
        }

        public Builder<T> put(String key, int value) {
            args.putInt(key, value);
            return this;
        }

        public Builder<T> put(String key, long value) {
            args.putLong(key, value);
            return this;
        }

        public T build() {
            T fragment = newInstance(fragmentClass);
            fragment.setArguments(args);
            return fragment;
        }
    }
}

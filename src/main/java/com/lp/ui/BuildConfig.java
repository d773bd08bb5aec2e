package com.lp.ui;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}

package com.alnolix.lar.bc.common.database;

import android.content.Context;

/**
 * Opens the parameter database; the helper's constructor is visible in this package only.
 */
public final class BCDatabase {

  private BCDatabase() {
  }

  /**
   * Each call makes a new helper; nothing here caches or closes it.
   */
  public static BCDatabaseHelper open(Context context) {
    return new BCDatabaseHelper(context);
  }
}

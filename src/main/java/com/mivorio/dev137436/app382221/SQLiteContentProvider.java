/*
 * Abstract content provider base holding one Boolean flag per calling thread.
 */
package com.mivorio.dev137436.app382221;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}

// Stand-in for com.github.florent37:androidnosql, which no registry serves: sets up the NoSql
// store, kept in one file in the app's files dir.
package com.github.florent37.androidnosql;

import android.content.Context;

import java.io.File;

public class AndroidNoSql {

    public static void initWithDefault(Context context) {
        NoSql.getInstance().load(new File(context.getFilesDir(), "androidnosql.db"));
    }
}

package dev.harbor.shell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

/**
 * Restarts the app from outside it: runs in its own process, ends the app's
 * process (extra "pid"), opens the first screen fresh in a new one and ends.
 * It shows nothing.
 */
public class Restart extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        int pid = getIntent().getIntExtra("pid", 0);
        // The old process goes first, so the first screen can't land in it.
        if (pid > 0 && pid != Process.myPid()) Process.killProcess(pid);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null)
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
        Process.killProcess(Process.myPid());
    }
}

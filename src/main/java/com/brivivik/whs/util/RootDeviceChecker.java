package com.brivivik.whs.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;

import java.io.File;

/**
 * This class check access to the device as a root user.
 */
public class RootDeviceChecker
{
    private static final String TAG = RootDeviceChecker.class.getSimpleName();

    private static final String WHICH_COMMAND_TEXT = "/system/xbin/which";
    private static final String SU_COMMAND_TEXT = "su";

    private static final String SETTING_NAME_SUPPORT_SU_COMMAND = "support_su_command";
    private static final String SETTING_NAME_SUPPORT_WHICH_COMMAND = "support_which_command";

    /**
     * Get if the device is rooted.
     *
     * @return True if the device is rooted, otherwise false.
     */
    public static Boolean isDeviceRooted()
    {
        // Checks run in this order and stop at the first true. The cached shell checks come first,
        // and the package lookup runs only when all others are false.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3() || checkRootMethod4() || checkRootMethod5(BaseApplication.getAppContext());
    }

    /**
     * Check if the device running any of the 'su* command.
     *
     * @return True if the device support 'su' command, otherwise false.
     */
    private static Boolean checkRootMethod1()
    {
        Log.d(TAG, "checkRootMethod1(): Check if the we can execute 'su' command");

        MoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();
        Boolean supportSuCommand = false;

        // Once a result is stored it is reused on every later call, so the command runs at most
        // once while the preference exists.
        if(preferences.contains(SETTING_NAME_SUPPORT_SU_COMMAND))
        {
            Log.d(TAG, "checkRootMethod1()-->Do not execute the command again, just check the value saved in preference");
            supportSuCommand = preferences.getBoolean(SETTING_NAME_SUPPORT_SU_COMMAND, false);
        }
        else
        {
            Log.d(TAG, "checkRootMethod1()-->Excute command and save value in preference");
            supportSuCommand = executeShellCommand(SU_COMMAND_TEXT, SETTING_NAME_SUPPORT_SU_COMMAND);
        }

        return supportSuCommand;
    }

    /**
     * Check if the device supports the 'which' command.
     *
     * @return True if the device supports the 'which' command, otherwise false.
     */
    private static Boolean checkRootMethod2()
    {
        Log.d(TAG, "checkRootMethod2(): Check if the we can execute '" + WHICH_COMMAND_TEXT + "' command");

        MoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();
        Boolean supportWhichCommand = false;

        // Uses the same caching as the 'su' check, under its own key.
        if(preferences.contains(SETTING_NAME_SUPPORT_WHICH_COMMAND))
        {
            Log.d(TAG, "checkRootMethod2()-->Do not execute the command again, just check the value saved in preference");
            supportWhichCommand = preferences.getBoolean(SETTING_NAME_SUPPORT_WHICH_COMMAND, false);
        }
        else
        {
            Log.d(TAG, "checkRootMethod2()-->Excute command and save value in preference");
            supportWhichCommand = executeShellCommand(WHICH_COMMAND_TEXT, SETTING_NAME_SUPPORT_WHICH_COMMAND);
        }

        return supportWhichCommand;
    }

    /**
     * Verify if the given command is supported by the device.
     *
     * @param command The command we intent to execute.
     * @param preferenceKey The preference key the result is saved under.
     * @return True if the device supports the given command, otherwise false.
     */
    private static boolean executeShellCommand(String command, String preferenceKey)
    {
        Boolean supported = false;
        Process process = null;

        try
        {
            // Success only means the process could be started. Its output and exit code are never
            // read.
            process = Runtime.getRuntime().exec(command);

            supported = true;
        }
        catch(Exception exception)
        {
            supported = false;
        }
        finally
        {
            // When exec throws, process stays null and destroy throws. This catch absorbs that so
            // the result is still saved.
            try
            {
                process.destroy();
            }
            catch(Exception exception) {}
        }

        // The result is stored either way, so a false result is also cached and never checked
        // again.
        MoxiSharedPreferences.getInstance().putBoolean(preferenceKey, supported);

        return supported.booleanValue();
    }

    /**
     * Check if the device OS was built with test-keys. This is a very simple
     * check, and if it fails then is very easy to spoof.
     *
     * @return True if the device was built with test-keys, otherwise false.
     */
    private static boolean checkRootMethod3()
    {
        Log.d(TAG, "checkRootMethod3(): Check if the system OS was built with test-keys");

        String buildTags = Build.TAGS;

        // Build.TAGS can be null, and that counts as not rooted.
        if((buildTags == null) || !buildTags.contains("test-keys"))
        {
            return false;
        }

        return true;
    }

    /**
     * Check if the file '/system/app/Superuser.apk' exists.
     *
     * @return True if the file exists, otherwise false.
     */
    private static boolean checkRootMethod4()
    {
        Log.d(TAG, "checkRootMethod4():  Check if the file '/system/app/Superuser.apk' exists");

        try
        {
            File file = new File("/system/app/Superuser.apk");

            return file.exists();
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Check if the package 'supersu' is installed on another location.
     *
     * @param context The application context.
     * @return True if the package 'supersu' is installed, otherwise false.
     */
    public static boolean checkRootMethod5(Context context)
    {
        Log.d(TAG, "checkRootMethod5():  Check if the package 'supersu' is installed on another location");

        return isPackageInstalled("eu.chainfire.supersu", context);
    }

    /**
     * Check if a package is installed on the device.
     *
     * @param packageName The name of the package
     * @param context     The application context.
     * @return True if the package is installed, otherwise false.
     */
    private static boolean isPackageInstalled(String packageName, Context context)
    {
        PackageManager packageManager = context.getPackageManager();

        try
        {
            // Only whether the package exists matters. The returned info is discarded, and a
            // missing package shows up as NameNotFoundException.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

}

/*
 * Answers whether any network is currently in the CONNECTED state, using getAllNetworks on API 21
 * and later and the older getAllNetworkInfo otherwise or when the newer call is missing.
 */
package com.mm.rifle;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.DeadSystemException;

public class NetworkUtils
{
    public static boolean isNetworkConnected(Context context)
    {
        // A null context or ConnectivityManager counts as offline.
        if (context == null)
            return false;

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) return false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Network[] networks;
            try
            {
                networks = connectivityManager.getAllNetworks();
                if (networks == null)
                {
                    return false;
                }

                for (Network network : networks)
                {
                    NetworkInfo info = null;
                    // A failure for one network is ignored and the scan moves on.
                    try
                    {
                        info = connectivityManager.getNetworkInfo(network);
                    }
                    catch (Exception ignored)
                    {
                    }

                    if (info != null && NetworkInfo.State.CONNECTED.equals(info.getState()))
                    {
                        return true;
                    }
                }
            }
            catch (NoSuchMethodError error)
            {
                // Method absent at runtime: fall back to the older scan.
                return hasConnectedNetwork(connectivityManager);
            }
            catch (Throwable throwable)
            {
                ConsoleLogger.logThrowable(throwable);
                // Other failures are logged and reported as offline, except on API 24+ when the
                // failure is or wraps a DeadSystemException, which reports connected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && (DeadSystemException.class.equals(throwable.getClass())
                        || throwable.getCause() instanceof DeadSystemException))
                {
                    return true;
                }
                return false;
            }
            // No network was CONNECTED.
            return false;
        }

        return hasConnectedNetwork(connectivityManager);
    }

    public static boolean hasConnectedNetwork(ConnectivityManager connectivityManager)
    {
        NetworkInfo[] infos;
        try
        {
            // Any exception here, or a null array, counts as offline.
            infos = connectivityManager.getAllNetworkInfo();
        }
        catch (Exception ignored)
        {
            return false;
        }

        if (infos != null)
        {
            for (int i = 0; i < infos.length; i++)
            {
                if (infos[i].getState() == NetworkInfo.State.CONNECTED)
                {
                    return true;
                }
            }
        }
        return false;
    }
}

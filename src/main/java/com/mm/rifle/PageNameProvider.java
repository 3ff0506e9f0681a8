/*
 * Supplies the page name string for a given activity.
 */
package com.mm.rifle;

import android.app.Activity;

/**
 * @Desc 页面名称提供者
 */
public interface PageNameProvider
{
    String getPageName(Activity activity);
}

package unbalance;

import android.app.Application;

/**
 * The app's Application base. MyApplication builds on it.
 */
public class AFApplication extends Application
{
}

package csdk.gluads;

import android.os.Bundle;

/**
 * Network settings that are only known once the networks start.
 */
public class CustomSettings {
    public Bundle adMobNpaBundle;
    public String appLovinSdkKey;
}

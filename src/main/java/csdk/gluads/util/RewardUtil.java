/*
 * Turns a config map from placement name to per-placement settings into Reward objects. Each
 * setting is read with ConfigUtil for its "reward" item and "amount", and each result is stamped
 * with a fresh id and the rewardedInterstitial type.
 */
package csdk.gluads.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import csdk.gluads.Reward;

import java.util.Map;

public class RewardUtil {
    @NonNull
    public static Map<String, Reward> parseRewardListFromConfig(@Nullable Map<String, Object> config) {
        Map<String, Reward> ret = Common.createMap();
        if(config != null) {
            for(Map.Entry<String, Object> kv : config.entrySet()) {
                String placement = kv.getKey();
                // A null value gives a Reward with a null item and an amount of 0; a value that is
                // not a map throws ClassCastException inside ConfigUtil.
                Reward reward = toReward(placement, kv.getValue());
                ret.put(placement, reward);
            }
        }
        return ret;
    }

    @NonNull
    private static Reward toReward(@NonNull String placement, @NonNull Object rewardObj) {
        String  item   = ConfigUtil.getString (rewardObj, "reward");
        // A missing amount becomes 0 through getInteger's default.
        Integer amount = ConfigUtil.getInteger(rewardObj, "amount");

        // Common.uuid() is called per entry, so each parse gives new ids.
        return new Reward(Common.uuid(), placement, "rewardedInterstitial", item, amount);
    }
}

package csdk.revsdk;

public final class R {
}

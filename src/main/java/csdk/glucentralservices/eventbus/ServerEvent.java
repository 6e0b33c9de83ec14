package csdk.glucentralservices.eventbus;

import java.util.Map;

/**
 * An event as the server bus delivers it: a read-only map of channel, action, sender and data.
 */
public class ServerEvent
    extends GluEventBus.Event
{
    public ServerEvent(final String channel, final String action, final String sender, final Map<String, Object> data)
    {
        super(channel, action, sender, data);
    }
}

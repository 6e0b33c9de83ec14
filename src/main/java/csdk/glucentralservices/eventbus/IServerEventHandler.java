/*
 * Gets each delivered event along with its bus, token and subscription id. It may throw any
 * Exception.
 */
package csdk.glucentralservices.eventbus;

import java.util.Map;

public interface IServerEventHandler
{
    void handleEvent(IServerEventBus eventBus, Object token, String id, Map<String, Object> evt) throws Exception;
}

/*
 * subscribe returns an Object that unsubscribe takes back later; publish sends a map-shaped event
 * under a token.
 */
package csdk.glucentralservices.eventbus;

import java.util.Collection;
import java.util.Map;

public interface IServerEventBus
{
    Object globalToken();

    Object subscribe(Object token, String id, Collection<String> channels, IServerEventHandler eventHandler);

    void unsubscribe(Object token);

    void publish(Object token, Map<String, Object> evt);
}

package csdk.glucentralservices.eventbus;

/**
 * What the native bus holds for one subscription and hands back to ServerEventBus.handleEvent.
 */
public class EventHandlerData
{
    public final IServerEventBus eventBus;
    public final IServerEventHandler handler;

    public EventHandlerData(final IServerEventBus eventBus, final IServerEventHandler handler)
    {
        this.eventBus = eventBus;
        this.handler = handler;
    }
}

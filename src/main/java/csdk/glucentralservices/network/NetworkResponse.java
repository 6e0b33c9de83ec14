/*
 * The outcome of one request: the status code, the body bytes and any exception, each set once at
 * construction.
 */
package csdk.glucentralservices.network;

public class NetworkResponse {
    public final int code;
    public final byte[] body;
    public final Exception error;

    public NetworkResponse(int code, byte[] body, Exception error) {
        this.code = code;
        this.body = body;
        this.error = error;
    }
}

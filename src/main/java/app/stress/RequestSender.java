package app.stress;

import com.c0x12c.client.apiclient.ApiClientSend;

import kotlin.coroutines.Continuation;

/**
 * Abstraction for sending requests.
 */
public interface RequestSender {

    /**
     * Send a request and return the API response (a suspending call).
     *
     * @param request The request to send
     * @param continuation The continuation that receives the API response
     * @return The API response, or the coroutine suspension marker
     */
    Object send(ApiClientSend request, Continuation<? super ApiResponse> continuation);
}

/*
 * Extends the RFC 6455 draft of the Java-WebSocket library so that each client handshake request
 * carries an Origin header set to the URL given in the constructor.
 */
package com.fenrorex.iflytek.websocket.draft

import org.java_websocket.drafts.Draft
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.handshake.ClientHandshakeBuilder

/**
 * Use for add origin to draft.
 */
class DraftWithOrigin(private val originUrl: String) : Draft_6455() {

    /**
     * Returns a new draft built with the same origin, so copies still send the header.
     */
    override fun copyInstance(): Draft {
        return DraftWithOrigin(originUrl)
    }

    override fun postProcessHandshakeRequestAsClient(request: ClientHandshakeBuilder): ClientHandshakeBuilder {
        // The base handshake headers are filled in first, and Origin is then added to the same
        // request.
        super.postProcessHandshakeRequestAsClient(request)
        request.put("Origin", originUrl)   //填入headers Origin字段
        return request
    }

}

/*
 * Decodes incoming messages whose first two fields are a callback id and an optional return id. It
 * then delivers each one as a call or a response. When the callback id equals SessionTask.ZERO,
 * the first argument is instead a command id, and handleCommand deals with control commands such
 * as redirects, settings updates, payloads and error notices. The decoded arguments flow from
 * receive into handleCommand or dispatchCall, which chooses between the codec's response handling
 * and the session's dispatch.
 */
import java.io.IOException;

final class ClientMessageHandler extends Connector3 {

    public ClientMessageHandler(SessionTask session, Connector2 codec){
        super((byte) 2, session, codec);
    }

    public final void tick() {

    }

    /**
     * A decoded message {cid, returnId, a, b} yields args {a, b}; a null callback id is rejected
     * with NullPointerException, while a null return id is allowed.
     */
    public final void receive(byte[] bmessage) throws IOException{
        super.receive(bmessage);
        Object[] message = decodeMessage(bmessage);
        Long callbackId = (Long) message[0];
        if (callbackId == null) throw new NullPointerException("CID");

        Long return_id = (Long) message[1];
        Object[] args = new Object[message.length - 2];

        System.arraycopy(message, 2, args, 0, args.length);
        if (SessionTask.ZERO.equals(callbackId)) {
            handleCommand(return_id, args, bmessage);
        } else {
            dispatchCall(callbackId, return_id, null, args);
        }
    }

    /**
     * Messages with a return id go to the codec as responses, and others go to the session as
     * calls; any throwable from either is swallowed, so one failing call does not end receive.
     */
    private void dispatchCall(Long cid, Long return_id, Long status, Object[] args) {
        try {
            if (return_id != null) {
                codec.handleResponse(cid, return_id, status, args);
            } else {
                session.dispatch(cid, args);
            }
        } catch (Throwable e) {
            // failures of dispatched calls are ignored
        }
    }

    private void handleCommand(Long return_id, Object[] message, byte[] ext_message) throws IOException {
        long command_id = (Long) message[0];

        switch ((int)command_id) {
            // Without a return id, the raw message is written back unchanged through the
            // transport; with one, the arguments after the command id are delivered as a response
            // under ZERO.
            case 0: {
                if (return_id == null) {
                    codec.transport.writeBytes(ext_message);
                    return;
                }
                Object[] args = new Object[message.length - 1];
                System.arraycopy(message, 1, args, 0, args.length);
                dispatchCall(SessionTask.ZERO, return_id, null, args);
                break;
            }

            case 1: {
                // With a session, the redirect goes to its error handler and the session is
                // flushed; without one, the codec connects to the parsed address directly.
                DataWriter writer = Connector3.parseAddress((byte[]) message[1]);
                if (session != null) {
                    try {
                        session.errorHandler.onRedirect(writer);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    session.flush();
                } else {
                    codec.connect(writer);
                }
                break;
            }

            case 2: {
                if (session != null) {
                    Long version = (Long) message[1];
                    if (version != null)
                        session.settings.setVersion((int) version.longValue());
                    // Properties are a flat array of key/value pairs, so {"a","1","b","2"} stores
                    // a=1 and b=2; the array must have an even length.
                    if (message.length > 2) {
                        // key/value pairs stored one after the other
                        String[] properties = (String[]) message[2];
                        for (int i = 0; i < properties.length; i += 2) {
                            String key = properties[i];
                            String value = properties[i + 1];
                            session.settings.put(key, value);
                        }
                    }
                }
                break;
            }

            case 3: {
                Long messageId = (Long) message[1];
                byte[] crypt_message = (byte[]) message[2];
                handlePayload(messageId, crypt_message);
                break;
            }

            case 5: {
                String version = (String) message[1];
                if (session.errorHandler != null)
                    session.errorHandler.onVersion(version);
                break;
            }

            case 7: {
                String[] referrers = (String[]) message[1];
                // Only the first referrer in the array is used.
                String referrer = referrers[0];

                session.errorHandler.onReferrer(referrer);
                break;
            }
            case 8: {
                Long service_id = (Long) message[1];
                session.errorHandler.onServiceId(service_id);
                break;
            }
            case 23: {
                SessionTask.notifyError(session.errorHandler, new RequestException());
                break;
            }
            case 238: {
                // Delivers a response for the given call id with a status and no arguments.
                dispatchCall((Long) message[1], return_id, (Long) message[2], null);
                break;
            }
            // Unlike case 0, a null return id is not echoed: the arguments then go to
            // session.dispatch under ZERO.
            case 255: {
                Object[] args = new Object[message.length - 1];
                System.arraycopy(message, 1, args, 0, args.length);
                dispatchCall(SessionTask.ZERO, return_id, null, args);
                break;
            }
            default:
                break;
        }
    }
}

// Stand-in for the e-mail delivery service that sends the "forgot password" code to the recovery
// address. Nothing is sent: each message is recorded (and logged) so a run can read the code back.
package recovery.mail;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RecoveryMailer {

    public static class Message {
        public final String to;
        public final String subject;
        public final String body;

        Message(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    private static final List<Message> outbox = new ArrayList<>();

    public static synchronized void send(String to, String subject, String body) {
        outbox.add(new Message(to, subject, body));
        Log.i("RecoveryMailer", "to " + to + ": " + subject + " / " + body);
    }

    /** The last message sent to the address, or null. */
    public static synchronized Message lastMessageTo(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).to.equals(to)) {
                return outbox.get(i);
            }
        }
        return null;
    }
}

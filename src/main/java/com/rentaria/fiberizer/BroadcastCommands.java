/*
 * Defines the app's event channels on the shared EventAggregator singleton. Each nested class owns
 * one channel key, NAME, plus static helpers and, where the event carries data, constants for its
 * Bundle keys. A publisher calls send, which packs its arguments into a Bundle (or passes null
 * when there is no data) and publishes it under NAME with the sender. A receiver registers through
 * subscribe or weakSubscribe under that same NAME, then reads the Bundle back with the class's key
 * constants. Every field is a static final constant, and ShowMessage alone adds a receiver-side
 * helper that turns its Bundle into a Toast.
 */
package com.rentaria.fiberizer;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.rentaria.fiberizer.events.EventAggregator;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.observer.Subscription;

import gueei.binding.labs.EventSubscriber;

// Внимание: (или команда) не должна иметь получателя и его обработчика в контроллере,
// которому бы зависело от состояния активити. То есть - активити может не быть в этот момент.
// Также не должно быть в контроллере получателей события, которые бы устанавливали состояние
// активити.
// Так же - если команда будет обрабатываться неактивным объектом и не используется weakSubscribe,
// подписка должна закрываться, когда обработчик перестает быть нужным.
public class BroadcastCommands {
    /**
     * Carries one file's URL, MIME type, MIME subtype and raw bytes to whoever handles file
     * contents.
     */
    public static class FileReaded {
        /**
         * Class.getName() yields the binary name of the nested class, here
         * "com.rentaria.fiberizer.BroadcastCommands$FileReaded", so renaming or moving this class
         * silently changes the channel key; senders and subscribers stay matched only because both
         * go through this constant.
         */
        public static final String NAME=FileReaded.class.getName();
        /**
         * The constant's name and its stored key differ: the URL is stored under "Path". Receivers
         * must read it through this constant, not a literal "Url" or "UrlWithIds".
         */
        public static final String URL_WITH_IDS_PARAMETER="Path";
        public static final String MIME_TYPE_PARAMETER = "MimeType";
        /**
         * The stored key is "MimeSubtype".
         */
        public static final String MIME_SUBTYPE_PARAMETER = "MimeSubtype";
        public static final String DATA_PARAMETER = "Data";

        /**
         * Public, unlike several other builders, so a caller can assemble the same payload without
         * publishing it. Null arguments are accepted and stored as null values rather than left
         * out, so receivers must check each value, not just key presence.
         */
        public static Bundle createBundle(String url, String mimeType, String mimeSubtype, byte[] data) {
            Bundle params = new Bundle();
            params.putString(URL_WITH_IDS_PARAMETER, url);
            params.putString(MIME_TYPE_PARAMETER, mimeType);
            params.putString(MIME_SUBTYPE_PARAMETER, mimeSubtype);
            params.putByteArray(DATA_PARAMETER, data);
            return params;
        }

        /**
         * Builds the Bundle and publishes it in one step; the sender object travels beside the
         * Bundle, not inside it.
         */
        public static void send(Object sender, String url, String mimeType, String mimeSubtype, byte[] data) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(url, mimeType, mimeSubtype, data));
        }

        /**
         * Returns the aggregator's Subscription for this NAME. Every nested class repeats this
         * subscribe and weakSubscribe pair with only NAME changing, so a new event is added by
         * copying a class and giving it a NAME no other class uses.
         */
        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        /**
         * Same channel as subscribe; the header comment above the class explains when each variant
         * fits and what the caller then owes.
         */
        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Announces a file by URL alone, stored under the "Url" key.
     */
    public static class FileAccepted {
        public static final String NAME=FileAccepted.class.getName();
        /**
         * Several classes reuse the value "Url"; this cannot clash, because each publish builds
         * its own Bundle.
         */
        public static final String URL_PARAMETER="Url";

        public static Bundle createBundle(String url) {
            Bundle params = new Bundle();
            params.putString(URL_PARAMETER, url);
            return params;
        }

        public static void send(Object sender, String url) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Same single-URL payload as FileAccepted, on a separate channel, so a subscriber to one never
     * sees the other.
     */
    public static class FileModified {
        public static final String NAME=FileModified.class.getName();
        public static final String URL_PARAMETER="Url";

        public static Bundle createBundle(String url) {
            Bundle params = new Bundle();
            params.putString(URL_PARAMETER, url);
            return params;
        }

        public static void send(Object sender, String url) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Carries a bare file name, not a URL.
     */
    public static class FileNameModified {
        public static final String NAME=FileNameModified.class.getName();
        /**
         * Not to be confused with NAME: NAME is the channel key, while this is the Bundle key
         * "Name" inside the payload.
         */
        public static final String NAME_PARAMETER ="Name";

        public static Bundle createBundle(String name) {
            Bundle params = new Bundle();
            params.putString(NAME_PARAMETER, name);
            return params;
        }

        public static void send(Object sender, String name) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(name));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Single-URL payload. One event covers both the commit and the revert outcome, and the Bundle
     * has no field telling them apart.
     */
    public static class FileCommitedOrReverted {
        public static final String NAME=FileCommitedOrReverted.class.getName();
        public static final String URL_PARAMETER="Url";

        public static Bundle createBundle(String url) {
            Bundle params = new Bundle();
            params.putString(URL_PARAMETER, url);
            return params;
        }

        public static void send(Object sender, String url) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Payload-less command: send publishes a null Bundle, so a handler must not dereference its
     * parameters.
     */
    public static class SaveCurrentDocument {
        public static final String NAME=SaveCurrentDocument.class.getName();

        public static void send(Object sender) {
            // Null is passed on purpose; there is nothing to carry.
            EventAggregator.getInstance().publish(NAME, sender, null);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Separate channel from SaveCurrentDocument with the same null payload, so handlers tell the
     * two apart only by NAME.
     */
    public static class SaveAsCurrentDocument {
        public static final String NAME=SaveAsCurrentDocument.class.getName();

        public static void send(Object sender) {
            EventAggregator.getInstance().publish(NAME, sender, null);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Asks for the event at a given index to be shown.
     */
    public static class ShowEvent {
        /**
         * A literal rather than the class name, so any code publishing the plain string
         * "ShowEvent" also reaches these subscribers.
         */
        public static final String NAME="ShowEvent";
        public static final String INDEX_PARAMETER = "Index";

        public static Bundle createBundle(int index) {
            Bundle params = new Bundle();
            // Read back with getInt. A missing key also returns 0, which cannot be told apart from
            // a sent index of 0.
            params.putInt(INDEX_PARAMETER, index);
            return params;
        }

        public static void send(Object sender, int index) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(index));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Carries a service scheme with login and password as three string values.
     */
    public static class LogInToService{
        public static final String NAME = LogInToService.class.getName();
        public static final String SCHEME_PARAMETER="Scheme";
        public static final String LOGIN_PARAMETER="Login";
        public static final String PASSWORD_PARAMETER="Password";

        /**
         * Private, so send is the only way to publish this payload, and the three keys are always
         * written together.
         */
        private static Bundle createBundle(String scheme, String login, String password) {
            Bundle params = new Bundle();
            params.putString(SCHEME_PARAMETER, scheme);
            params.putString(LOGIN_PARAMETER, login);
            params.putString(PASSWORD_PARAMETER, password);
            return params;
        }

        public static void send(Object sender, String scheme, String login, String password) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(scheme, login, password));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Carries only the scheme, under the same "Scheme" key value used by LogInToService.
     */
    public static class LogOutFromService{
        public static final String NAME = LogOutFromService.class.getName();
        public static final String SCHEME_PARAMETER="Scheme";

        private static Bundle createBundle(String scheme) {
            Bundle params = new Bundle();
            params.putString(SCHEME_PARAMETER, scheme);
            return params;
        }

        /**
         * Publishes the scheme so that subscribers on this NAME can act on that one service.
         */
        public static void send(Object sender, String scheme) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(scheme));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Reports a link or unlink transition as an enum value.
     */
    public static class DropboxLinkStateChanged {
        /**
         * Only these two values are ever expected in the Bundle.
         */
        public enum Type { Linked, Unlinked };
        /**
         * A literal NAME, not derived from the class, so renaming the class leaves the channel
         * unchanged.
         */
        public static final String NAME="DropboxLinkStateChanged";
        public static final String TYPE_PARAMETER="Type";

        public static Bundle createBundle(Type type) {
            Bundle params = new Bundle();
            // The enum is stored with putSerializable. Receivers read it with getSerializable and
            // cast to Type, and a null type is stored as null.
            params.putSerializable(TYPE_PARAMETER, type);
            return params;
        }

        public static void send(Object sender, Type type) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(type));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Delivers one user-name string.
     */
    public static class DropboxUserNameReceived {
        public static final String NAME = DropboxUserNameReceived.class.getName();
        public static final String USER_NAME_PARAMETER = "UserName";

        /**
         * Builds the same single-string shape as the URL events, under the "UserName" key.
         */
        public static Bundle createBundle(String userName) {
            Bundle bundle = new Bundle();
            bundle.putString(USER_NAME_PARAMETER, userName);
            return bundle;
        }

        public static void send(Object sender, String userName) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(userName));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Marks the start of an event edit with no payload. Nothing here pairs it with
     * EventEditingFinished; any matching is up to the subscribers.
     */
    public static class EventEditingStarted{
        public static final String NAME = EventEditingStarted.class.getName();

        public static void send(Object sender) {
            EventAggregator.getInstance().publish(NAME, sender, null);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Marks the end of an event edit; null payload, like EventEditingStarted.
     */
    public static class EventEditingFinished{
        public static final String NAME = EventEditingFinished.class.getName();

        public static void send(Object sender) {
            EventAggregator.getInstance().publish(NAME, sender, null);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Carries an event index and five kilometre positions describing where the event now sits.
     */
    public static class EventMoved {
        public static final String NAME=EventMoved.class.getName();
        /**
         * This key holds the event index as an int and must be read
         * with getInt. The other five keys hold float kilometre positions.
         */
        public static final String EVENT_INDEX_PARAMETER="EventIndex";
        /**
         * Left arm, outer edge, in kilometres, stored as a float.
         */
        public static final String LEFT_ARM_OUTER_KM_PARAMETER="LeftArmOuter";
        public static final String LEFT_ARM_INNER_KM_PARAMETER="LeftArmInner";
        /**
         * Centre position in kilometres, stored as a float.
         */
        public static final String CENTER_KM_PARAMETER="Center";
        public static final String RIGHT_ARM_INNER_KM_PARAMETER="RightArmInner";
        public static final String RIGHT_ARM_OUTER_KM_PARAMETER="RightArmOuter";

        /**
         * No createBundle exists here, so the payload can only be built through this method. The
         * positions are stored exactly as given; nothing checks that outer, inner and centre
         * values are in order or in range.
         */
        public static void send(Object sender,
                                int eventIndex,
                                float leftArmOuterKm,
                                float leftArmInnerKm,
                                float centerKm,
                                float rightArmInnerKm,
                                float rightArmOuterKm) {
            // A fresh Bundle per call, so concurrent moves never share a payload.
            Bundle params = new Bundle();
            // Written with putInt while the five positions use putFloat, so each key must be read
            // with the matching getter.
            params.putInt(EVENT_INDEX_PARAMETER, eventIndex);
            params.putFloat(LEFT_ARM_OUTER_KM_PARAMETER, leftArmOuterKm);
            params.putFloat(LEFT_ARM_INNER_KM_PARAMETER, leftArmInnerKm);
            params.putFloat(CENTER_KM_PARAMETER, centerKm);
            params.putFloat(RIGHT_ARM_INNER_KM_PARAMETER, rightArmInnerKm);
            params.putFloat(RIGHT_ARM_OUTER_KM_PARAMETER, rightArmOuterKm);

            // Published only after all six keys are in place.
            EventAggregator.getInstance().publish(NAME, sender, params);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Payload-less command; a subscriber receives only the sender and a null Bundle.
     */
    public static class RotateScreen{
        public static final String NAME = RotateScreen.class.getName();

        /**
         * Publishes null, as do all the other data-less classes in this file.
         */
        public static void send(Object sender) {
            EventAggregator.getInstance().publish(NAME, sender, null);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Carries a user-visible message as either a string resource id or a literal string, plus a
     * display duration.
     */
    public static class ShowMessage {
        /**
         * Maps onto the two Toast lengths in showMessageUsingToast.
         */
        public enum Duration { Short, Long };

        public static final String NAME = ShowMessage.class.getName();
        public static final String MESSAGE_ID_PARAMETER = "MessageID";
        public static final String MESSAGE_PARAMETER = "Message";
        public static final String DURATION_PARAMETER = "Duration";

        /**
         * Leaves out the id key when messageId is 0 and the text key when message is null.
         * Duration is always written, even when null. Private, so the two send overloads control
         * which key appears.
         */
        private static Bundle createBundle(int messageId, String message, Duration duration) {
            Bundle bundle = new Bundle();
            // 0 counts as "no resource id", which is why the string overload passes 0.
            if (messageId != 0) {
                bundle.putInt(MESSAGE_ID_PARAMETER, messageId);
            }
            if (message != null) {
                bundle.putString(MESSAGE_PARAMETER, message);
            }
            // Stored via putSerializable; showMessageUsingToast reads it back with
            // getSerializable.
            bundle.putSerializable(DURATION_PARAMETER, duration);
            return bundle;
        }

        /**
         * Resource-id form: the text slot is null, so the Bundle holds "MessageID" and "Duration"
         * only.
         */
        public static void send(Object sender, int messageId, Duration duration) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(messageId, null, duration));
        }

        /**
         * Literal-text form: id 0 keeps "MessageID" out of the Bundle.
         */
        public static void send(Object sender, String message, Duration duration) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(0, message, duration));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }

        /**
         * Receiver-side helper: a subscriber passes in a Context and the Bundle it received, and
         * the message is shown at once.
         */
        public static void showMessageUsingToast(Context context, Bundle parameters) {
            String message;
            // Defaults to 0 when the key is missing, matching the sender's convention that 0 means
            // no id.
            int messageId = parameters.getInt(MESSAGE_ID_PARAMETER, 0);

            // The resource id wins over text. For example, send(sender, someResId, Short) resolves
            // the text through context.getString, while send(sender, "Saved", Long) skips this
            // branch and uses "Saved" directly.
            if (messageId != 0) {
                message = context.getString(messageId);
            } else {
                message = parameters.getString(MESSAGE_PARAMETER);
            }

            // Fires when the Bundle holds neither form. For example, send(sender, 0, Short) or
            // send(sender, (String) null, Long) yields a Bundle with only "Duration", so message
            // stays null and this throws.
            if (message == null) {
                throw new IllegalStateException("BroadcastCommands.ShowMessage should have messageId or message inside of it...");
            }

            // Null when the sender passed a null duration.
            Duration duration = (Duration) parameters.getSerializable(DURATION_PARAMETER);

            // Only Short maps to LENGTH_SHORT; both Long and a null duration fall through to
            // LENGTH_LONG.
            Toast.makeText(context, message, duration == Duration.Short ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for a web page at the given URL to be shown.
     */
    public static class ShowWebPage {
        public static final String NAME=ShowWebPage.class.getName();
        public static final String URL_PARAMETER="Url";

        /**
         * Private builder; the URL goes under the shared "Url" key value.
         */
        private static Bundle createBundle(String url) {
            Bundle params = new Bundle();
            params.putString(URL_PARAMETER, url);
            return params;
        }

        public static void send(Object sender, String url) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Request to add a report item for a URL. ReportItemWasAdded is a separate channel, and
     * nothing in this class links the two.
     */
    public static class ReportItemAddingRequested {
        public static final String NAME=ReportItemAddingRequested.class.getName();
        public static final String URL_PARAMETER="Url";

        /**
         * Private, so this payload is only ever published through send.
         */
        private static Bundle createBundle(String url) {
            Bundle params = new Bundle();
            params.putString(URL_PARAMETER, url);
            return params;
        }

        public static void send(Object sender, String url) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Announces that a report item for a URL was added, same single-URL shape as the request.
     */
    public static class ReportItemWasAdded {
        public static final String NAME=ReportItemWasAdded.class.getName();
        public static final String URL_PARAMETER="Url";

        private static Bundle createBundle(String url) {
            Bundle params = new Bundle();
            params.putString(URL_PARAMETER, url);
            return params;
        }

        /**
         * Uses the same "Url" key value as the request event, so one handler can read both the
         * same way.
         */
        public static void send(Object sender, String url) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Request to remove the report item for a URL.
     */
    public static class ReportItemRemovingRequested {
        public static final String NAME=ReportItemRemovingRequested.class.getName();
        public static final String URL_PARAMETER="Url";

        private static Bundle createBundle(String url) {
            Bundle params = new Bundle();
            params.putString(URL_PARAMETER, url);
            return params;
        }

        /**
         * Publishes the URL under this class's NAME only, so handlers of the add request never
         * receive it.
         */
        public static void send(Object sender, String url) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Announces that the report item for a URL was removed.
     */
    public static class ReportItemWasRemoved {
        public static final String NAME=ReportItemWasRemoved.class.getName();
        public static final String URL_PARAMETER="Url";

        private static Bundle createBundle(String url) {
            Bundle params = new Bundle();
            params.putString(URL_PARAMETER, url);
            return params;
        }

        /**
         * Same single-URL shape as ReportItemRemovingRequested, on its own channel.
         */
        public static void send(Object sender, String url) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Signals a filesystem addition with no details; subscribers must find out for themselves what
     * changed.
     */
    public static class NewNodeWasAddedToFilesystem {
        public static final String NAME=NewNodeWasAddedToFilesystem.class.getName();

        /**
         * Publishes a null Bundle; no node or path travels with it.
         */
        public static void send(Object sender) {
            EventAggregator.getInstance().publish(NAME, sender, null);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Asks for the node at a path with ids to be shown.
     */
    public static class ShowNodeForUrl {
        public static final String NAME=ShowNodeForUrl.class.getName();
        public static final String URL_PARAMETER="Url";

        /**
         * The argument is called pathWithIds but is stored under the "Url" key, so receivers read
         * it through URL_PARAMETER.
         */
        private static Bundle createBundle(String pathWithIds) {
            Bundle params = new Bundle();
            params.putString(URL_PARAMETER, pathWithIds);
            return params;
        }

        public static void send(Object sender, String pathWithIds) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(pathWithIds));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Signals that the measurement engine state changed. It carries no state, so subscribers must
     * query it themselves.
     */
    public static class OtdrMeasEngineStateChanged {
        public static final String NAME=OtdrMeasEngineStateChanged.class.getName();

        /**
         * Publishes a null Bundle; only the sender accompanies the signal.
         */
        public static void send(Object sender) {
            EventAggregator.getInstance().publish(NAME, sender, null);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Delivers raw measurement bytes together with a URL, with ids, for that measurement.
     */
    public static class MeasurementDataReady {
        public static final String NAME=MeasurementDataReady.class.getName();
        /**
         * Its value is "UrlWithIds", while FileReaded's constant of the same name stores "Path". A
         * handler for both events must read each through its own class's constant.
         */
        public static final String URL_WITH_IDS_PARAMETER="UrlWithIds";
        public static final String DATA_PARAMETER="Data";

        /**
         * The caller supplies only the data; the URL is produced here.
         */
        public static Bundle createBundle(byte[] data) {
            Bundle params = new Bundle();
            params.putByteArray(DATA_PARAMETER, data);
            // The URL is taken from Locator.Measurement.getLocatorForNow() when the Bundle is
            // built, so it reflects the moment send runs, not any earlier point when the data was
            // captured.
            params.putString(URL_WITH_IDS_PARAMETER, Locator.Measurement.getLocatorForNow().toStringWithIds());
            return params;
        }

        /**
         * The samples argument becomes the "Data" entry through createBundle.
         */
        public static void send(Object sender, byte[] samples) {
            EventAggregator.getInstance().publish(NAME, sender, createBundle(samples));
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Requests a save to temporary storage followed by a cloud copy, with no payload.
     */
    public static class SaveAsToTempAndCopyToCloud{
        /**
         * The literal ends in "Tocloud" with a lower-case c, unlike the class name. Publishers
         * must use this constant, since typing the class name reaches no subscriber.
         */
        public static final String NAME = "SaveAsToTempAndCopyTocloud";

        public static void send(Object sender) {
            EventAggregator.getInstance().publish(NAME, sender, null);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Literal NAME "ShowInfoPanel"; null payload.
     */
    public static class ShowInfoPanel{
        public static final String NAME = "ShowInfoPanel";

        public static void send(Object sender) {
            EventAggregator.getInstance().publish(NAME, sender, null);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Literal NAME "ShowEventsPanel"; null payload.
     */
    public static class ShowEventsPanel{
        public static final String NAME = "ShowEventsPanel";

        public static void send(Object sender) {
            EventAggregator.getInstance().publish(NAME, sender, null);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Literal NAME "GoBack", so any publisher of that plain string shares this channel.
     */
    public static class GoBack{
        public static final String NAME = "GoBack";

        public static void send(Object sender) {
            EventAggregator.getInstance().publish(NAME, sender, null);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Navigation command with a class-derived NAME and a null payload.
     */
    public static class ShowDataSourcesSettings {
        public static final String NAME=ShowDataSourcesSettings.class.getName();

        public static void send(Object sender) {
            EventAggregator.getInstance().publish(NAME, sender, null);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Navigation command with a class-derived NAME and a null payload.
     */
    public static class ShowMeasurementSettings {
        public static final String NAME=ShowMeasurementSettings.class.getName();

        public static void send(Object sender) {
            EventAggregator.getInstance().publish(NAME, sender, null);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Navigation command with a class-derived NAME and a null payload.
     */
    public static class ShowInterfaceSettings {
        public static final String NAME=ShowInterfaceSettings.class.getName();

        public static void send(Object sender) {
            EventAggregator.getInstance().publish(NAME, sender, null);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Navigation command; subscribers get no parameters beyond the sender.
     */
    public static class ShowFilesystemActivity {
        public static final String NAME=ShowFilesystemActivity.class.getName();

        public static void send(Object sender) {
            EventAggregator.getInstance().publish(NAME, sender, null);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }

    /**
     * Navigation command with a null payload; its NAME comes from the class name like most others
     * here.
     */
    public static class ShowMeasurementActivity {
        public static final String NAME=ShowMeasurementActivity.class.getName();

        public static void send(Object sender) {
            EventAggregator.getInstance().publish(NAME, sender, null);
        }

        public static Subscription subscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().subscribe(NAME, subscriber);
        }

        public static Subscription weakSubscribe(EventSubscriber subscriber) {
            return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
        }
    }
}

package connection;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * STAND-IN for the SMS billing gateway that com.PayCanvas sends through; no message leaves this
 * machine. Every send fails (the purchase stays unpaid) unless a test's own call to
 * setPaid(true) has made it succeed. Nothing in the game sets it.
 */
public final class Connector {
   private static boolean paid;

   public static void setPaid(boolean b) {
      paid = b;
   }

   public static javax.microedition.io.Connection open(String name) throws IOException {
      if (!name.startsWith("sms://")) {
         throw new IllegalArgumentException(name);
      }

      return new Gateway(name);
   }

   private static final class Gateway implements MessageConnection {
      private final String address;

      Gateway(String address) {
         this.address = address;
      }

      public Message newMessage(String type) {
         return this.newMessage(type, this.address);
      }

      public Message newMessage(String type, String to) {
         if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
         }

         return new Text(to);
      }

      /**
       * Unlike a WMA MessageConnection, whose send transmits the message, this one transmits
       * nothing: it throws while paid is false and otherwise returns.
       */
      public void send(Message message) throws IOException {
         if (!paid) {
            throw new InterruptedIOException("billing gateway refused the message");
         }
      }

      public Message receive() throws IOException {
         throw new IOException("no incoming messages");
      }

      public void setMessageListener(MessageListener listener) {
      }

      public int numberOfSegments(Message message) {
         return 1;
      }

      public void close() {
      }
   }

   private static final class Text implements TextMessage {
      private String address;
      private String payload;

      Text(String address) {
         this.address = address;
      }

      public String getPayloadText() {
         return this.payload;
      }

      public void setPayloadText(String text) {
         this.payload = text;
      }

      public String getAddress() {
         return this.address;
      }

      public void setAddress(String address) {
         this.address = address;
      }

      public java.util.Date getTimestamp() {
         return null;
      }
   }
}

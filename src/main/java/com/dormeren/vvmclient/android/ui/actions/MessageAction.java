package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;

import java.util.ArrayList;

/**
 * Base class for handling messages with actions
 */
public abstract class MessageAction extends Action {

   /** TAG used for the Logger */
   private static final String TAG = Logger.getTagForClass(MessageAction.class);

   /**
    * Flag to know if the actions should only be saved to the DB. If appropriate
    * 
    * @see Action#apply(boolean)
    */
   private boolean mOnlyUpdate = false;

   /** The list of messages that will be affected. per say */
   protected ArrayList<Message> mMessages = new ArrayList<Message>();

   /**
    * Clones the specific message handling fields as well as the generic Action settings fields.
    * 
    * @see Action#copy()
    */
   @Override
   public Action copy() {
      // The copy gets its own list, but the Message objects are shared with this action.
      MessageAction dup = (MessageAction) super.copy();

      dup.mMessages = new ArrayList<Message>();
      dup.mMessages = (ArrayList<Message>) mMessages.clone();

      return dup;
   }

   /**
    * Apply this action to all messages by relying on the
    * {@link #apply(boolean, boolean)}
    */
   @Override
   public void apply(boolean silent) {
      // Once applyNoUpdate has run, every later apply only persists the messages and never reruns
      // the action. The flag is never reset.
      if (mOnlyUpdate) {
         // Only save to DB
         updateMessages();
      } else {
         // Process and save to DB
         apply(silent, true);
      }
   }

   /**
    * Method to apply the action, without UI and without saving to the DB. The action is then pushed on the
    * {@link ActionStack} so that its messages are saved on commit
    */
   public void applyNoUpdate() {
      // The order matters: apply without saving, then set the flag, then push. Commit's
      // apply(true) then reaches updateMessages.
      apply(true, false);
      // Next time the action is applied, only save its messages to the DB
      mOnlyUpdate = true;
      ActionStack.getInstance().push(this);
   }

   /**
    * This method (that does not call the GUI) will only be valid if ALL calls to {@link #apply(boolean)} have been
    * forwarded to {@link #apply(boolean, boolean)} with an update flag set to "false"
    */
   public void updateMessages() {
      // Per-message storage failures are ignored.
      for (Message msg : mMessages) {
         msg.updateInStorage();
      }
   }

   /**
    * Action is done on a set of messages
    * 
    * @return The message on which action are done
    */
   public ArrayList<Message> getMessages() {
      return mMessages;
   }
   
   /**
    * Action is done on a message
    * 
    * @return The message on which action are done
    */
   public Message getMessage() {
      // Returns the first message, or null when there is none.
      if (!mMessages.isEmpty()) {
         return mMessages.get(0);
      }
      else return null;
   }

   /**
    * Changes the message associated to this action
    * 
    * @param msg The message the action will relate to
    * @return The result of the {@link #addMessage(Message)} method
    */
   boolean setMessage(Message msg) {
      // Clearing first means a message rejected by mustBePresent leaves the action with no
      // messages.
      mMessages.clear();
      return addMessage(msg);
   }

   /**
    * Changes the messages associated to this action
    * 
    * @param msgs The message the action will relate to
    * @return True if messages were properly set
    */
   boolean setMessages(ArrayList<Message> msgs) {
      mMessages.clear();

      for (Message msg : msgs) {
         addMessage(msg);
      }

      // Messages refused by mustBePresent are dropped silently. The result is true only if at
      // least one was kept.
      return !mMessages.isEmpty();
   }

   /**
    * Adds a message to this action handler. Some actions may or may not be active (e.g. applicable) according to some
    * conditions based on the message itself and included in the {@link #mustBePresent(Message)} method of this handler
    * 
    * @param msg The message to add
    * @return true if the message was successfully added to the handler, false otherwise.
    */
   boolean addMessage(Message msg) {
      boolean added = false;

      if (mustBePresent(msg)) {
         mMessages.add(msg);
         added = true;
      }

      return added;
   }
   /**
    * Real method to apply the action
    * 
    * @param silent Does not give any feedback when set
    * @param update Triggers a data save operation on the action
    */
   protected abstract void apply(boolean silent, boolean update);

   /**
    * Should this action be present and active in this handler's set of action ? The method is built to trigger
    * implementation only when necessary. The method is meant to be called broadly by {@link #addMessage(Message)} and
    * {@link #setMessage(Message)}
    */
   boolean mustBePresent(Message msg) {
      /* Is the user's setting allowing this action ? */
      return mVVMPreferences.isUserEnabled(mFeature);
   }

   @Override
   public boolean mustBePresent() {
      // The action is available exactly when at least one message was accepted.
      return (false == mMessages.isEmpty());
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(super.toString());

      sb.append("- messages       = {\n")
               .append(mMessages)
               .append("}\n");

      return sb.toString();
   }
}

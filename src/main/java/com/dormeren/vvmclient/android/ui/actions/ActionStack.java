package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.util.Logger;

import java.util.Stack;

/**
 * In order to control the use of actions, we use a singleton class to store and to order them in a stack. The commit
 * method should be called when we want to apply all the actions in the stack.
 */
public final class ActionStack {
   private static final String TAG = Logger.getTagForClass(ActionStack.class);
   private static ActionStack mInstance = null;

   private final Stack<Action> mStack;

   /**
    * The original singleton pattern getter for the singleton class
    * 
    * @return this class' sole instance
    */
   public static synchronized ActionStack getInstance() {
      if (null == mInstance) {
         mInstance = new ActionStack();
      }

      return mInstance;
   }

   /**
    * Put an action in the stack.
    * 
    * @param a the action to push
    */
   void push(Action a) {
      // The stack is last-in first-out, so commit applies actions in reverse order of pushing.
      mStack.push(a);
   }

   /**
    * Commit apply each actions in the stack.
    * 
    * @see Action#apply(boolean).
    */
   public void commit() {
      // Each action is applied silently and popped, which leaves the stack empty after a commit.
      while (!mStack.empty()) {
         Action a = mStack.pop();
         a.apply(true);
      }
   }

   /**
    * Default constructor for this class (private for this class implements the Singleton pattern based this
    * constructor)
    */
   private ActionStack() {
      mStack = new Stack<Action>();
   }
}

package com.solnorel.ui;

/**
 * Work done on a thread of its own, away from the event dispatch thread.
 * A subclass puts the work in construct(), or in doWork() or execute(),
 * which construct() runs, and calls start(). The work hands its results to
 * the user interface with SwingUtilities.invokeLater.
 */
public class BackgroundTask
{
   Thread thread = null;

   /**
    * Runs the work on a new thread.
    */
   public void start()
   {
      thread = new Thread(new Runnable()
      {
         public void run()
         {
            construct();
         }
      });
      thread.start();
   }

   public Object construct()
   {
      return doWork();
   }

   public Object doWork()
   {
      return execute();
   }

   public Object execute()
   {
      return null;
   }
}

/*
 * Calls task.refreshDrives on a SwingWorker background thread about once a second until stopLoop
 * is called, then drops the task reference and finishes with 0.
 */
package com.solnorel.ui;

import javax.swing.SwingWorker;

class PeriodicWorker extends SwingWorker
{
   private boolean cancelled = false;
   private DriveChooserDialog task;

   public PeriodicWorker(DriveChooserDialog task)
   {
      this.task = task;
   }

   protected void stopLoop()
   {
      cancelled = true;
   }

   protected Integer runTask() throws Exception
   {
      // refresh once a second until stopped
      while (!cancelled)
      {
         task.refreshDrives();
         try
         {
            // Interruption is swallowed, so only stopLoop ends the loop, and the flag is noticed
            // after the current sleep.
            Thread.sleep(1000);
         } catch (InterruptedException e)
         {
         }
      }

      task = null;
      return 0;
   }


   protected void done()
   {
   }

   /**
    * The actual task runner.
    */
   protected Object doInBackground() throws Exception
   {
      return runTask();
   }

}

/*
 * Runs doInBackground on a new thread, records any exception it throws, then calls done on the
 * Swing event thread, where done can call checkException to rethrow that failure.
 */
package de.welravo.util;

import javax.swing.SwingUtilities;

public abstract class SwingWorker
{
  private Exception m_exception;

  protected abstract void doInBackground () throws Exception;

  protected void done ()
  {
  }

  protected final void checkException () throws Exception
  {
    if (m_exception != null)
      throw m_exception;
  }

  public final void execute ()
  {
    Thread t = new Thread()
    {
      @Override
      public void run ()
      {
        try
        {
          doInBackground();
        }
        catch (Exception ex)
        {
          // Kept for checkException instead of ending the thread.
          m_exception = ex;
        }

        SwingUtilities.invokeLater(new Runnable()
        {
          public void run ()
          {
            done();
          }
        });
      }
    };
    t.start();
  }
}

/*
 * Runs tasks on a fixed set of daemon worker threads. Idle workers sit in m_workers; enqueue hands
 * a task to one directly or queues it, and a worker that finishes either takes the next queued
 * task or goes back to the idle list. join waits until every worker is idle and the queue is
 * empty.
 */
package de.welravo.util;

import java.util.LinkedList;

public class ThreadPool
{
  private static int s_counter;

  private class Worker extends Thread
  {
    private final Object m_lock = new Object();
    private Runnable m_runnable;

    Worker ()
    {
      super("Worker " + s_counter++);
      setDaemon(true);
      start();
    }

    @Override
    public void run ()
    {
      while (true)
      {
        synchronized (m_lock)
        {
          while (m_runnable == null)
          {
            try
            {
              m_lock.wait();
            }
            catch (InterruptedException ex)
            {
              // Interrupting a waiting worker ends its thread.
              return;
            }
          }

          try
          {
            m_runnable.run();
          }
          catch (Throwable ex)
          {
            // A failing task is printed so the worker stays alive.
            ex.printStackTrace();
          }

          m_runnable = null;
        }

        // Called after releasing m_lock, so this thread never holds m_lock while waiting for
        // m_queue, the reverse of the order enqueue uses.
        workerFinished(this);
      }
    }

    void setRunnable (Runnable r)
    {
      synchronized (m_lock)
      {
        m_runnable = r;
        m_lock.notifyAll();
      }
    }
  }

  private final LinkedList<Worker> m_workers;
  private final int m_maxWorkers;
  private final LinkedList<Runnable> m_queue = new LinkedList<Runnable>();

  public ThreadPool (int threads)
  {
    m_workers = new LinkedList<Worker>();
    for (int i = 0; i < threads; ++i)
      m_workers.add(new Worker());

    m_maxWorkers = threads;
  }

  public void enqueue (Runnable task)
  {
    synchronized (m_queue)
    {
      if (m_workers.size() > 0)
      {
        Worker w = m_workers.removeFirst();
        w.setRunnable(task);
      }
      else
        m_queue.addLast(task);
    }
  }

  private void workerFinished (Worker w)
  {
    synchronized (m_queue)
    {
      if (m_queue.size() > 0)
        w.setRunnable(m_queue.removeFirst());
      else
      {
        m_workers.add(w);

        // All workers idle with nothing queued means no work remains, so join is woken.
        if (m_workers.size() == m_maxWorkers)
          m_queue.notifyAll();
      }
    }
  }

  public void join ()
  {
    synchronized (m_queue)
    {
      // Waits while tasks are queued or still running on workers.
      while (m_queue.size() > 0 || m_workers.size() < m_maxWorkers)
        try
        {
          m_queue.wait();
        }
        catch (InterruptedException e)
        {
          // ignore
        }

      assert m_queue.size() == 0;
    }
  }
}

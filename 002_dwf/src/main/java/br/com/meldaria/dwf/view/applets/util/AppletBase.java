/*
 * Base applet that runs queued work on one background thread started in its constructor. Callers
 * wrap a Runnable in AppletThreadTask, queue it with execOnAppletThread and can block on waitFor
 * until the worker has run it. The worker takes tasks in queue order, one at a time, and stops
 * when destroy interrupts it. The class also checks the running Java version and renders the
 * applet to a Base64 PNG string, and a static field keeps the most recently constructed instance.
 */
package br.com.meldaria.dwf.view.applets.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import javax.imageio.ImageIO;
import javax.swing.JApplet;

public class AppletBase extends JApplet {

  /**
   * Shared between execOnAppletThread and Worker and guarded by its own monitor; an ArrayList
   * keeps insertion order, so tasks run first in, first out.
   */
  private Collection<AppletThreadTask> workItems = new ArrayList<AppletBase.AppletThreadTask>();
  private static AppletBase instance;
  private Thread workerThread;

  public AppletBase() {
    super();

    Thread t = new Thread(new Worker());
    t.setName("AppletBase workerThread");
    t.start();
    workerThread = t;
    instance = this;
  }

  public void isLoaded() {
  }

  public void destroy() {
    // If the worker is waiting, the interrupt raises InterruptedException and ends run. If a task
    // is running, the loop test sees the flag after the task returns.
    workerThread.interrupt();
    super.destroy();
  }

  /**
   * Example: "1.6.0_15" gives version 160 and update 15, which meets the threshold and passes.
   * "1.7.0_01" gives version 170 and passes.
   */
  public boolean validaVersaoJava() {
    String versaoJava = System.getProperty("java.version");

    String[] partesVersao = versaoJava.split("_");
    String versaoJavaFormatada = partesVersao[0].replace(".", "");
    // Without an underscore the update is 0, so "1.6.0" gives 160 with update 0 and fails, and
    // "1.6.0_10" fails because 10 is below 15.
    int update = partesVersao.length > 1 ? Integer.parseInt(partesVersao[1]) : 0;

    BigDecimal version = new BigDecimal(versaoJavaFormatada);

    if (version.intValue() > 160 || (version.intValue() == 160 && update >= 15)) {
      return true;
    }

    return false;
  }

  public static AppletBase getInstance() {
    return instance;
  }

  public class EconomyByteArrayOutputStream extends ByteArrayOutputStream {
    // Returns the internal buffer without copying; use size() for the valid length
    public synchronized byte[] toByteArray() {
      return buf;
    }
  }


  private class Worker implements Runnable {

    public void run() {
      AppletThreadTask task;

      // An interrupted wait ends the loop and the worker thread stops silently; a task throwing
      // is reported and the loop continues.
      try {
        while (!Thread.currentThread().isInterrupted()) {
          // The task runs while this lock is held, so execOnAppletThread blocks until the current
          // task returns.
          synchronized (workItems) {
            while (workItems.isEmpty()) {
              workItems.wait();
            }

            // The first queued task runs and is removed; any others remain for the next
            // iteration.
            task = workItems.iterator().next();

            try {
              task.doTask();
            } catch (RuntimeException e) {
              e.printStackTrace();
            }

            // Removal happens after the run, so the running task stays at the head of the queue
            // until it finishes.
            workItems.remove(task);
          }
        }
      } catch (Exception ex) {
      }
    }
  }


  protected void execOnAppletThread(AppletThreadTask task) {
    synchronized (workItems) {
      workItems.add(task);
      workItems.notifyAll();
    }
  }

  public static class AppletThreadTask {
    private Runnable r;
    private boolean finished;
    private Object result;

    public AppletThreadTask(Runnable r) {
      this.r = r;
    }

    /**
     * finished is set in finally, so waitFor returns even when the Runnable throws.
     */
    public void doTask() {
      try {
        r.run();
      } finally {
        synchronized (this) {
          finished = true;
          notifyAll();
        }
      }
    }

    public void waitFor() {
      synchronized (this) {
        while (!finished) {
          try {
            // The loop absorbs wakeups that arrive before finished is set; an interrupt is
            // rethrown as IllegalStateException with the original cause.
            wait();
          } catch (Exception e) {
            IllegalStateException error = new IllegalStateException();
            error.initCause(e);
            throw error;
          }
        }
      }
    }

    public void setResult(Object o) {
      result = o;
    }

    public Object getResult() {
      return result;
    }
  }

  /**
   * Paints the applet into an RGB image the size of its current bounds, writes it as PNG and
   * encodes the valid bytes. Any failure, such as a zero width or height, is printed and null is
   * returned.
   */
  public String getSnapshot() {
    String serializedSnapshot = null;

    EconomyByteArrayOutputStream converterOut = null;

    try {

      BufferedImage buffered = new BufferedImage(getBounds().width, getBounds().height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g2 = buffered.createGraphics();

      printAll(g2);

      g2.dispose();

      converterOut = new EconomyByteArrayOutputStream();

      ImageIO.setUseCache(false);
      ImageIO.write(buffered, "png", converterOut);
      serializedSnapshot = Base64Impl.encode(converterOut.toByteArray(), converterOut.size());

      converterOut.flush();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (converterOut != null) {
        try {
          converterOut.close();
        } catch (Exception ex) {
        }
      }
    }

    return serializedSnapshot;
  }

}

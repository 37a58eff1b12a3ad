package br.com.meldaria.dwf.view.applets.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import javax.imageio.ImageIO;
import javax.swing.JApplet;

/**
 * Base applet that runs queued tasks on one worker thread, started by the constructor.
 */
public class AppletBase extends JApplet {

  private Collection<AppletThreadTask> workItems = new ArrayList<AppletBase.AppletThreadTask>();
  private static AppletBase instance;

  public AppletBase() {
    super();

    Thread t = new Thread(new Worker());
    t.setName("AppletBase workerThread");
    t.start();
    // Holds the most recently constructed applet; getInstance() returns null before any is built.
    instance = this;
  }

  public void isLoaded() {
  }

  /**
   * Example: "1.6.0_15" becomes "160.15", which equals the threshold and passes. "1.7.0_01"
   * becomes 170.01 and passes.
   */
  public boolean validaVersaoJava() {
    String versaoJava = System.getProperty("java.version");

    String versaoJavaFormatada = versaoJava.replace(".", "").replace("_", ".");

    BigDecimal version = new BigDecimal(versaoJavaFormatada);

    if (version.doubleValue() >= 160.15) {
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

      // Any exception, including an interrupted wait or a task throwing, ends the loop and the
      // worker thread stops silently.
      try {
        while (!Thread.currentThread().isInterrupted()) {
          synchronized (workItems) {
            while (workItems.isEmpty()) {
              workItems.wait();
            }

            // Only the first queued task runs per wake-up, and clear() drops any others queued
            // before the worker woke.
            task = workItems.iterator().next();

            task.doTask();

            workItems.clear();
          }
        }
      } catch (Exception ex) {
      }
    }
  }


  /**
   * Queues the task and wakes the worker; the caller can block on task.waitFor().
   */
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
     * finished is set in finally, so waitFor() returns even when the Runnable throws.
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

    /**
     * An interrupt while waiting is rethrown as IllegalStateException with the interrupt as its
     * cause.
     */
    public void waitFor() {
      synchronized (this) {
        while (!finished) {
          try {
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
   * Renders the applet to a PNG and returns it as Base64, or null if any step fails.
   */
  public String getSnapshot() {
    String serializedSnapshot = null;

    EconomyByteArrayOutputStream converterOut = null;

    try {

      // A zero width or height makes BufferedImage throw; that is caught below and null is
      // returned.
      BufferedImage buffered = new BufferedImage(getBounds().width, getBounds().height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g2 = buffered.createGraphics();

      printAll(g2);

      g2.dispose();

      converterOut = new EconomyByteArrayOutputStream();

      ImageIO.setUseCache(false);
      ImageIO.write(buffered, "png", converterOut);
      // toByteArray() returns the whole internal buffer, so size() supplies the valid length.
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

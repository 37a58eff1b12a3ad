/*
 * Base applet that starts one worker thread when it is constructed and lets callers run tasks on
 * it and wait for them. execOnAppletThread adds a task to workItems under its lock and wakes the
 * Worker, which runs the task; waitFor then returns. The class also keeps the last constructed
 * instance in a static field, checks the Java version, and captures the applet as a PNG encoded
 * with Base64Impl.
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
	 * Queue shared by execOnAppletThread and the Worker; every access synchronizes on it.
	 */
	private Collection<AppletThreadTask> workItems = new ArrayList<AppletThreadTask>();
	
    /**
     * Set by each constructor call, so getInstance returns the most recently created applet, or
     * null before any exists.
     */
    private static AppletBase instance;
	
	public AppletBase(){
        Thread t = new Thread(new Worker());
        t.setName("AppletBase workerThread");
        t.start();
        AppletBase.instance = this;
    }
    
	public void isLoaded(){
	}
	
	/**
     * Método responsável por validar se a versão do java do cliente é igual ou
     * posterior a atualização 15 da versão 1.6.
     *
     * @return true para versão ok, false para versão abaixo do suportado
     */
    public boolean validaVersaoJava() {
        String versaoJava = System.getProperty("java.version");
        // Strips the dots and turns the underscore into a decimal point. For example, "1.6.0_15"
        // gives 160.15, while "1.6.0_7" gives 160.7, which is below the limit.
        String versaoJavaFormatada = versaoJava.replace(".", "").replace("_", ".");
        BigDecimal version = new BigDecimal(versaoJavaFormatada);

        if (version.doubleValue() < 160.15) {
            return false;
        }

        return true;
    }
    
    public static AppletBase getInstance() {
        return AppletBase.instance;
    }
    
    public String getSnapshot(){
    	String serializedSnapshot = null;
    	EconomyByteArrayOutputStream converterOut = null;
    	try{
			// Any failure, including a zero width or height, is caught and leaves the result null.
			BufferedImage buffered = new BufferedImage(getBounds().width, getBounds().height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = buffered.createGraphics();
			printAll(g2);
			g2.dispose();
			converterOut = new EconomyByteArrayOutputStream();
			ImageIO.setUseCache(false);
			ImageIO.write(buffered, "png", converterOut);
			// toByteArray returns the whole internal buffer, which can be longer than the PNG, so
			// the written count from size() is passed along with it.
			serializedSnapshot = Base64Impl.encode(converterOut.toByteArray(), converterOut.size());
			converterOut.flush();
    	}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(converterOut!=null){
				try{converterOut.close();}catch (Exception e) {}
			}
		}
    	return serializedSnapshot;
    }
    
	public class EconomyByteArrayOutputStream extends ByteArrayOutputStream{
	    @Override
	    public synchronized byte[] toByteArray() {
	        return buf;
	    }
	}
	
	
	/**
	 * Executa, em uma única thread, as tarefas enfileiradas por execOnAppletThread;
	 * após executar a primeira tarefa da fila, a fila é esvaziada.
	 */
	private class Worker implements Runnable {
		@Override
        public void run() {
            try {
            	while(!Thread.currentThread().isInterrupted()){
					// The task runs while the queue lock is held, so callers of execOnAppletThread
					// block until it finishes. An exception from a task, or an interrupt while
					// waiting, ends the thread.
					synchronized (workItems) {	 
						while(workItems.isEmpty()){					
							workItems.wait();
						}				
	                    AppletThreadTask task = workItems.iterator().next();
	                    task.doTask();
	                    workItems.clear();							
	                }
            	}
            } catch (Exception ignore) {}
		}		
	}

	 /**
     * Enfileira a tarefa para execução na thread do worker.
     */   
	protected void execOnAppletThread(AppletThreadTask task) {
		synchronized (workItems) {	
			workItems.add(task);
			workItems.notifyAll();
		}			
    }

	/**
	 * doTask marks the task finished even if the Runnable throws, and waitFor blocks until then.
	 * An interrupt during the wait is rethrown as IllegalStateException with the original as its
	 * cause.
	 */
	public static class AppletThreadTask {
		private Runnable r;
		private boolean finished;
		private Object result;

		public AppletThreadTask(Runnable r) {
			this.r = r;
		}

		public void doTask() {
			try { 
				r.run(); 
			} finally { 
				synchronized (this){
					finished = true; notifyAll();
				} 
			}
		}

		public void waitFor() {
			synchronized (this) {
				while(!finished){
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
		
		public void setResult(Object o){
			this.result=o;
		}
		public Object getResult(){
			return this.result;
		}
	}
	    
}

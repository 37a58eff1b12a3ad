/*
 * Holds an entity name and a class name together with a persistence event listener; all three are
 * set only by the constructor and read through getters.
 */
package br.com.meldaria.dwf.controller.servlet.module;

import br.com.meldaria.jape.event.PersistenceEventListener;

public final class ExternalListerner
{
  public PersistenceEventListener getListener()
  {
    return this.listener;
  }
  private String className;
  private String entityName;
  
  private PersistenceEventListener listener;

  public ExternalListerner(String entityName, String className, PersistenceEventListener listener) {
    this.className = className;
    this.entityName = entityName;
    this.listener = listener;
  }

  public String getClassName() {
    return this.className;
  }

  public String getEntityName() {
    return this.entityName;
  }
}

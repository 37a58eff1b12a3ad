/*
 * Wraps a persistence event listener in a dynamic proxy bound to one module context. For the
 * listed lifecycle callbacks, a stamper is set up with that context and its app key before the
 * delegate runs, and it is cleaned up afterwards. The handler answers getDelegatedClass and equals
 * itself. Every other call is forwarded reflectively to the delegate, and the delegate's own
 * exception is rethrown.
 */
package br.com.meldaria.dwf.controller.servlet.module;

import br.com.meldaria.jape.event.PersistenceEventListener;
import br.com.meldaria.jape.event.PersistenceEventListenerProxy;
import br.com.meldaria.modelcore.helper.StamperHelper;
import br.com.meldaria.ws.gateway.Stamper;
import br.com.meldaria.ws.gateway.StamperUtil;
import br.com.meldaria.ws.modules.ExternalModules;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AddonListenerWrapper implements InvocationHandler, PersistenceEventListenerProxy
{
	PersistenceEventListener delegate;
	String ctxFilter;

	public AddonListenerWrapper( PersistenceEventListener listenerObjct, String ctxFilter )
	{
		this.delegate = listenerObjct;
		this.ctxFilter = ctxFilter;
	}

	public static PersistenceEventListener getProxyStamper( PersistenceEventListener listenerObject, String ctxFilter )
	{
		// The proxy implements both interfaces, so a caller holding it can unwrap the real
		// listener class through getDelegatedClass.
		return (PersistenceEventListener) java.lang.reflect.Proxy.newProxyInstance( Thread.currentThread().getContextClassLoader(), new Class[] { PersistenceEventListener.class, PersistenceEventListenerProxy.class }, new AddonListenerWrapper( listenerObject, ctxFilter ) );
	}

	public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
	{
		if( method.getName().equals( "getDelegatedClass" ) )
		{
			return this.getDelegatedClass();
		}
		else if( method.getName().equals( "equals" ) )
		{
			return this.equals( args[0] );
		}

		Stamper stamper = null;

		// This is a substring search in the comma-joined list, so any method name that appears
		// anywhere in it counts, for example beforeInsert.
		if( "afterDelete,afterInsert,afterLoadValueObject,afterRetrieveValueObject,afterUpdate,beforeDelete,beforeInsert,beforeUpdate,transferData,updateRequired".indexOf( method.getName() ) > -1 )
		{
			try
			{
				// Setup failures are swallowed, so the delegate still runs, without a stamper.
				if( StamperHelper.stamperParamEnable() )
				{
					stamper = StamperUtil.getCurrentStamper();
					StamperHelper.setUpStamper( stamper, ExternalModules.getAppkey( ctxFilter ), ctxFilter );
				}
			}
			catch( Exception e )
			{
			}
		}

		Object toResult;
		try
		{
			toResult = method.invoke( this.delegate, args );
		}
		catch( InvocationTargetException e )
		{
			// Unwrapping hands callers the delegate's own exception rather than
			// InvocationTargetException.
			throw e.getCause();
		}
		finally
		{
			// Cleanup runs whenever a current stamper was obtained, even when the delegate threw.
			if( stamper != null )
			{
				try
				{
					StamperHelper.cleanStamper( stamper );
				}
				catch( Exception e )
				{
				}
			}
		}

		return toResult;
	}

	public Class getDelegatedClass()
	{
		if( this.delegate == null )
		{
			return null;
		}
		return delegate.getClass();
	}

	public boolean equals( Object listenerObjct )
	{
		if( listenerObjct == null )
		{
			return false;
		}

		if( !Proxy.isProxyClass( listenerObjct.getClass() ) )
		{
			return false;
		}

		if( !( Proxy.getInvocationHandler( listenerObjct ) instanceof AddonListenerWrapper ) )
		{
			return false;
		}

		// Two proxies are equal when both handlers are AddonListenerWrapper and their delegates
		// are equal.
		return delegate.equals( ( (AddonListenerWrapper) java.lang.reflect.Proxy.getInvocationHandler( listenerObjct ) ).delegate );
	}
}

/*
 * Delivers Message objects within one JVM to receivers registered under a domain and an id,
 * through one shared instance. addReceiver stores each receiver as a WeakReference in a per-domain
 * map. sendMessage looks up the message's domain and id and calls receive on every receiver still
 * reachable. An id's slot holds a single WeakReference until a second receiver arrives, then an
 * ArrayList of them guarded by the domain's monitor.
 */
package com.meldaria.util.message;

import br.com.meldaria.util.concurrent.LazyReference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Classe que fornece um mecanismo para troca de mensagens entre objetos de classes distintas em uma mesma JVM
 *
 */
public class MessageBroadcaster {

    /**
     * Maps a domain name to its receivers; this class never removes a domain once it has been
     * created.
     */
    private Map<String, MessageDomain> domains = new ConcurrentHashMap<String, MessageDomain>();
    /**
     * getSingleton hands out the instance that create() builds through LazyReference.
     */
    private static LazyReference<MessageBroadcaster> singleton = new LazyReference<MessageBroadcaster>(
	    MessageBroadcaster.class) {
	@Override
	protected MessageBroadcaster create() throws Exception {
	    return new MessageBroadcaster();
	}
    };

    private MessageBroadcaster() {
    }

    public static MessageBroadcaster getSingleton() {
	return singleton.get();
    }

    /**
     * True once any receiver was added to the domain, even if all of them have since been garbage
     * collected.
     */
    public boolean hasReceivers(String domain) {
	return domains.containsKey(domain);
    }

    public boolean hasReceivers(String domain, String id) {
	MessageDomain md = null;

	md = domains.get(domain);

	if (md == null)
	    return false;

	if (md != null)
	    return md.receiversById.containsKey(id);
	else
	    return false;
    }

    /**
     * Adiciona receptores de mensagens em um dominio para um canal especifico.
     * Foram adicionadas sincronizações para permitir que varios receptores sejam
     * adicionados aos dominios/canais.
     * 
     * @param domain
     * @param id
     * @param rcvr
     */
    @SuppressWarnings("unchecked")
    public void addReceiver(String domain, String id, MessageReceiver rcvr) {
	MessageDomain md = null;

	// Locking domains makes the lookup and creation atomic among addReceiver calls, so two threads
	// registering in a new domain share one MessageDomain instead of one overwriting the other.
	synchronized (domains) {
	    md = domains.get(domain);

	    if (md == null) {
		domains.put(domain, md = new MessageDomain());
	    }
	}

	// Promoting a single reference to a list and appending to it happen under md's monitor, the
	// same lock sendMessage takes to copy the list. Adding the same receiver twice stores two
	// references, so it gets every message twice.
	synchronized (md) {
	    Object currentReceiver = md.receiversById.get(id);

	    if (currentReceiver == null)
		md.receiversById.put(id, new WeakReference(rcvr));
	    else if (currentReceiver instanceof Collection) {
		((Collection<WeakReference<MessageReceiver>>) currentReceiver).add(new WeakReference(rcvr));
	    } else {
		Collection<WeakReference<MessageReceiver>> receivers = new ArrayList<WeakReference<MessageReceiver>>();

		receivers.add((WeakReference<MessageReceiver>) currentReceiver);
		receivers.add(new WeakReference(rcvr));

		md.receiversById.put(id, receivers);
	    }
	}
    }

    @SuppressWarnings("unchecked")
    public void sendMessage(Message msg) {
	MessageDomain md = domains.get(msg.getDomain());

	if (md == null)
	    return;

	Object receiver = md.receiversById.get(msg.getId());

	if (receiver == null)
	    return;

	// A value that is not a WeakReference is the receiver list built by addReceiver.
	if (!(receiver instanceof WeakReference)) {

	    Collection<WeakReference<MessageReceiver>> snapshot;

	    synchronized (md) {
		// The copy is taken under md's lock so a concurrent add cannot disturb the iteration;
		// receive runs outside the lock, so a receiver may register others while handling a
		// message.
		snapshot = new ArrayList<WeakReference<MessageReceiver>>(
			(Collection<WeakReference<MessageReceiver>>) receiver);
	    }

	    for (WeakReference<MessageReceiver> wr : snapshot) {
		// Receivers already collected yield null and are skipped, but their references stay in the
		// list.
		MessageReceiver mr = wr.get();

		if (mr != null) {
		    mr.receive(msg);
		}
	    }

	    return;
	}

	MessageReceiver mr = (MessageReceiver) ((WeakReference) receiver).get();

	if (mr != null) {
	    mr.receive(msg);
	}
    }

    private static class MessageDomain {
	/**
	 * Each value is either one WeakReference or a Collection of them, depending on how many
	 * receivers were added for that id.
	 */
	private Map<String, Object> receiversById = new ConcurrentHashMap<String, Object>();

	private MessageDomain() {
	}
    }
}

/*
 * Dispatches events by type to listener methods that are found and called by reflection. Each
 * registration wraps a target and the name of its public one-AREvent method in an
 * EventDispatcherNotifier, stored in a HashSet per event type inside AREventDispatcher's map.
 * Removal builds a fresh notifier and finds the stored one through equals, which needs the same
 * target object and an equal Method, and through hashCode, which uses the target's hash. Dispatch
 * calls each notifier's method on its target, passing the event.
 */
package com.evvezo.notg;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class EventDispatcherNotifier {
    private static ArLogging logger = new ArLogging();
    public static final Integer DEFAULT_PRIORITY = 0;
    
    private Method notifyMethod;
    /**
     * @return the notifyMethod
     */
    public Method getNotifyMethod() {
        return notifyMethod;
    }

    /**
     * @param notifyMethod the notifyMethod to set
     */
    public void setNotifyMethod(Method notifyMethod) {
        this.notifyMethod = notifyMethod;
    }

    private Object notifyContext;
    /**
     * @return the notifyContext
     */
    public Object getNotifyContext() {
        return notifyContext;
    }

    /**
     * @param notifyContext the notifyContext to set
     */
    public void setNotifyContext(Object notifyContext) {
        this.notifyContext = notifyContext;
    }

    /**
     * A null notifyContext throws NullPointerException at getClass before any lookup; sel must
     * name a public method taking exactly one AREvent.
     */
    private EventDispatcherNotifier(Object notifyContext, String sel) throws NoSuchMethodException {
        Class targetClass;
        
        targetClass = notifyContext.getClass();
        
        try {
            // getMethod also finds the public methods that the target inherits. A failed lookup
            // is logged and thrown to the caller, so no notifier without a method is made.
            this.notifyMethod = targetClass.getMethod(sel, new Class[]{ AREvent.class });
        }
        catch (Exception e) {
            logger.warn("", e);
            throw e;
        }
        
        this.notifyContext = notifyContext;
    }
    
    @Override
    public boolean equals(Object object) {
        boolean status;
        
        status = false;
        
        if (object instanceof EventDispatcherNotifier) {
            EventDispatcherNotifier notifier = (EventDispatcherNotifier)object;
            
            // Targets are compared by identity, so two equal but distinct objects count as
            // separate listeners.
            status = (notifier.getNotifyContext() == getNotifyContext());
            status = status && notifier.getNotifyMethod().equals(getNotifyMethod()); 
        }
        
        return status;
    }
    
    @Override
    public int hashCode() {
        // Equal notifiers share one target and so one hash code, which keeps equals and hashCode
        // consistent. If the target's hashCode changes after registration, the HashSet may no
        // longer find it for removal.
        return notifyContext.hashCode();
    }
    
    // public static inner classes declaration
    
    public static class AREventDispatcher implements IEventDispatcher {

        // private objects
    	
    	private HashMap listeners;
    	
        public AREventDispatcher() {
        	listeners = new HashMap();
        }
        
        /* (non-Javadoc)
         * Add event listener
         * @see com.evvezo.notg.IEventDispatcher#addEventListener(java.lang.String, java.lang.Object, java.lang.String)
         */
        public void addEventListener(String eventType, Object target, String selector) {
        	// A missing method is logged as fatal, and the listener is dropped without throwing to
        	// the caller.
        	EventDispatcherNotifier notifier;
        	Set notifiersPerEvent;

        	notifier = null;
        	try {
                notifier = new EventDispatcherNotifier(target, selector);
            } catch (NoSuchMethodException e) {
                logger.fatal("Can't create event dispatcher", e);
                return;
            }
        	
        	notifiersPerEvent = null;
        	try {
        	    notifiersPerEvent = (Set)listeners.get(eventType);
        	}
        	catch (ClassCastException ccE) {
                logger.warn("Exception occured", ccE);
            }
        	
        	// The first listener of a type creates its set; adding the same target and method
        	// again leaves the set unchanged.
        	if (notifiersPerEvent == null) {
        		notifiersPerEvent = new HashSet();
                listeners.put(eventType, notifiersPerEvent);
        	}
        	
        	notifiersPerEvent.add(notifier);
        }

        /* (non-Javadoc)
         * Remove event listener
         * @see com.evvezo.notg.IEventDispatcher#removeEventListener(java.lang.String, java.lang.Object, java.lang.String)
         */
        public void removeEventListener(String eventType, Object target, String selector) {
        	HashSet notifiersOfEvent;
        	EventDispatcherNotifier notifier;

        	// An unknown type does nothing, and a set emptied by removals stays in the map.
        	notifiersOfEvent = (HashSet)listeners.get(eventType);
        	if (notifiersOfEvent != null) {
        	    
        	    try {
        	        notifier = new EventDispatcherNotifier(target, selector);
        	        notifiersOfEvent.remove(notifier);
        	    }
        	    catch (NoSuchMethodException e){
        	        logger.fatal("Can't create event dispatcher", e);
        	    }
        	}
        }

        /* (non-Javadoc)
         * Dispatch an event to its listeners
         * @see com.evvezo.notg.IEventDispatcher#dispatchEvent(com.evvezo.notg.AREvent)
         */
        @SuppressWarnings("unchecked")
        public boolean dispatchEvent(AREvent event) {
        	HashSet notifiers;
            EventDispatcherNotifier curListener;
            Iterator notifiersIterator;
            Method listenerMethod;
            Object notifyContext;
            boolean result;
            
            notifiers = null;
            // The dispatcher is set as current target before lookup, even when no listener exists.
            event.setCurrentTarget(this);
            
            try {
                notifiers = (HashSet)listeners.get(event.getType());
                if (notifiers != null) { 
                    // Copying lets listeners add or remove listeners during a dispatch without a
                    // ConcurrentModificationException; such changes take effect from the next
                    // dispatch.
                    notifiers = new HashSet(notifiers);
                }
            }
            catch (ClassCastException ccEx) {
                logger.warn("Exception occured", ccEx);
            }
            
            if (notifiers == null)
                return false;
            
            result = false;
            
            notifiersIterator = notifiers.iterator();
            
            while (notifiersIterator.hasNext()) {
                curListener = null;
                try {
                    curListener = (EventDispatcherNotifier)notifiersIterator.next();
                }
                catch (ClassCastException ccEx) {
                    logger.warn("Exception occured", ccEx);
                }
                
                listenerMethod = curListener.getNotifyMethod();
                
                try {
                    notifyContext = curListener.notifyContext;
                    // The event is the only argument; result becomes true after the first
                    // successful call.
                    listenerMethod.invoke(notifyContext, new Object[] {event});
                    result = true;
                } 
                catch (Exception ex) {
                    logger.warn("Exception occured", ex);
                    // The first listener that throws stops the dispatch, including exceptions
                    // raised inside the listener itself. HashSet order is unspecified, so which
                    // listeners ran before it cannot be predicted, and result stays true if any
                    // did.
                    break;
                } 
            }
        	
            return result;
        }
    }
}

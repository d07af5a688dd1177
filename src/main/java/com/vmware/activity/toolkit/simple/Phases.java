package com.vmware.activity.toolkit.simple;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

/**
 * Facility for described phases in activities. Use the sample instance
 * returned by {@link #of(Class)} to create instances of Phase to be
 * returned from {@link SimpleActivity#phaseX} methods.
 */
public class Phases {
    private static final String METHOD_PREFIX = "phase";

    /**
     * 
     * @param cls the activity class to proxy
     * @return a sample instance of SimpleActivity that can have any
     *          method phaseX() called on and will return a new Phase
     *          instance with label X and args equal to the args of phaseX
     */
    @SuppressWarnings("unchecked")
    public static <T extends SimpleActivity<?>> T of(Class<T> cls) {
        // The proxy subclasses cls, so phase methods keep their declared signatures.
        ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(cls);
        MethodHandler handler = new MethodHandler() {
            @Override
            public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args)
                    throws Throwable {
                String methodName = thisMethod.getName();
                // Any method named phaseX returns a new Phase labelled X; every other method
                // throws.
                if (methodName.startsWith(METHOD_PREFIX)) {
                    String phaseName = methodName.substring(METHOD_PREFIX.length());
                    // Copying into a Serializable array throws ArrayStoreException if an argument
                    // is not Serializable.
                    Serializable[] phaseArgs = new Serializable[args.length];
                    System.arraycopy(args, 0, phaseArgs, 0, args.length);
                    return new Phase(phaseName, phaseArgs);
                }
                throw new UnsupportedOperationException("Not a phase method: " + thisMethod);
            }
        };
        Constructor<?> ctor = SimpleActivityPropertyAccess.getConstructor(cls);
        try {
            // The proxy is created through the activity constructor with default arguments for its
            // parameter types.
            return (T) factory.create(
                    ctor.getParameterTypes(),
                    SimpleActivityPropertyAccess.getConstructorDefaultArguments(ctor),
                    handler);
        } catch (NoSuchMethodException e) {
            // A constructor the proxy class lacks is reported as a bad activity class.
            throw new IllegalArgumentException(ctor.toString() + " does not exist in "
                    + cls.getName() + ". Could not create Phases proxy instance.");
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            // Other reflection failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}

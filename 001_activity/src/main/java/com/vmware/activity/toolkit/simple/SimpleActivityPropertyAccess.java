package com.vmware.activity.toolkit.simple;

import com.google.common.collect.Sets;
import com.vmware.activity.CacheResult;
import com.vmware.activity.PhaseExceptions;
import com.vmware.activity.logging.Logger;
import com.vmware.activity.logging.helper.LoggerHelper;
import com.vmware.activity.toolkit.annotation.EntityLock;
import com.vmware.activity.toolkit.lock.EntityLockMode;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Transient;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class SimpleActivityPropertyAccess {
   private static final Logger logger = LoggerHelper.getLogger(SimpleActivityPropertyAccess.class);

   @Autowired
   private ApplicationContext applicationContext;
   public static final String PHASES_FIELD_NAME = "PHASES";
   public static final String PHASE_METHOD_PREFIX = "phase";
   private static final String HANDLE_FIELD_NAME = "handle";
   private static final String ENTITY_ID_FIELD_NAME = "entityId";
   public static final Set<String> IGNORED_FIELDS =
         Sets.newHashSet(HANDLE_FIELD_NAME, ENTITY_ID_FIELD_NAME);

   private Set<Class<? extends SimpleActivity<?>>> cachedActivityClasses = new HashSet<>();
   private Map<Class<? extends SimpleActivity<?>>, Map<String, Method>> phases = new HashMap<>();
   private Map<Class<? extends SimpleActivity<?>>, Map<String, Field>> fields = new HashMap<>();
   private Map<Method, Class<? extends Throwable>[]> declaredExceptions = new HashMap<>();
   private Set<Class<? extends SimpleActivity<?>>> isCacheResults = new HashSet<>();
   private Map<Class<? extends SimpleActivity<?>>, EntityLockMode> entityLockModes =
         new HashMap<>();

   private Field handleField;
   private Field entityIdField;
   public SimpleActivityPropertyAccess() {
      try {
         handleField = SimpleActivity.class.getDeclaredField(HANDLE_FIELD_NAME);
         handleField.setAccessible(true);
         entityIdField = SimpleActivity.class.getDeclaredField(ENTITY_ID_FIELD_NAME);
         entityIdField.setAccessible(true);
      } catch (NoSuchFieldException | SecurityException e) {
         throw new RuntimeException(e);
      }
   }

   private final Object lock = new Object();
   /**
    * Perform all validation needed when entering the activity the first time. Will be executed once
    * per raw class.
    * 
    * @param clazz
    *           the raw SimpleActivity class that is to be validated
    * @throws RuntimeException
    *            if there are any validation issues
    */
   private void cacheAndValidateClass(Class<? extends SimpleActivity<?>> clazz) {
      // only one thread may enter this function, and only once per class
      assert Thread.holdsLock(lock);
      if (cachedActivityClasses.contains(clazz)) {
         return;
      }
      boolean hasPhasesField = false;

      Map<String, Method> phaseMap = new HashMap<>();
      Map<String, Field> fieldMap = new HashMap<>();

      if (SimpleActivity.class.isAssignableFrom(clazz.getSuperclass())) {
         cacheAndValidateClass((Class<? extends SimpleActivity<?>>) clazz.getSuperclass());
         fieldMap.putAll(fields.get(clazz.getSuperclass()));
         phaseMap.putAll(phases.get(clazz.getSuperclass()));
      }

      for (Field field : clazz.getDeclaredFields()) {
         String name = field.getName();
         if (!IGNORED_FIELDS.contains(name) && !field.isSynthetic()) {
            field.setAccessible(true);
            // check that PHASES is defined properly
            if (name.equals(PHASES_FIELD_NAME) && Modifier.isStatic(field.getModifiers()) &&
                Modifier.isFinal(field.getModifiers()) && field.getType().equals(clazz)) {
               hasPhasesField = true;
            }

            if (Modifier.isStatic(field.getModifiers())) {
               logger.trace("Ignoring static field {0}", field);
            } else if (Modifier.isFinal(field.getModifiers()) &&
                       !field.isAnnotationPresent(Transient.class)) {
               throw new RuntimeException(
                     String.format("Non-@Transient field cannot be final: %s", field));
            } else if (field.isAnnotationPresent(Autowired.class)) {
               logger.trace("Ignoring @Autowired field {0}", field);
            } else if (field.isAnnotationPresent(Transient.class) ||
                       Modifier.isTransient(field.getModifiers())) {
               logger.trace("Ignoring @Transient field {0}", field);
            } else {
               if (!field.getType().isPrimitive() &&
                   !Serializable.class.isAssignableFrom(field.getType()) &&
                   !Collection.class.isAssignableFrom(field.getType()) &&
                   !Map.class.isAssignableFrom(field.getType())) {
                  logger.trace("Non-serializable field type {0} (instance may be serializable)",
                               field);
               }
               fieldMap.put(name, field);
            }
         }

      }

      for (Method method : clazz.getDeclaredMethods()) {
         String name = method.getName();
         if (name.startsWith(PHASE_METHOD_PREFIX)) {
            String phaseName = name.substring(PHASE_METHOD_PREFIX.length());
            if (!method.getReturnType().equals(Phase.class)) {
               throw new RuntimeException(
                     "Method starting with phase does not return a Phase: " + method);
            }

            method.setAccessible(true);
            phaseMap.put(phaseName, method);

            PhaseExceptions annotation = method.getAnnotation(PhaseExceptions.class);
            if (annotation != null) {
               declaredExceptions.put(method, annotation.value());
            }
         }
      }

      if (!hasPhasesField && !phaseMap.isEmpty() && !SimpleActivity.class.equals(clazz)) {
         logger.warn(
               "No PHASES field declared. Define field: private static final {0} {1} = com.vmware.vcloud.activity.toolkit.simple.Phases.of({0}.class);",
               clazz.getSimpleName(), PHASES_FIELD_NAME);
      }

      if (clazz.isAnnotationPresent(CacheResult.class)) {
         isCacheResults.add(clazz);
      }
      EntityLock entityLockAnnotation = clazz.getAnnotation(EntityLock.class);
      if (entityLockAnnotation != null) {
         assert entityLockAnnotation.value() == EntityLockMode.SHARED ||
                entityLockAnnotation.value() == EntityLockMode.EXCLUSIVE : "unknown entity lock mode: " +
                                                                           entityLockAnnotation.value();
         entityLockModes.put(clazz, entityLockAnnotation.value());
      }

      fields.put(clazz, fieldMap);
      phases.put(clazz, phaseMap);
      cachedActivityClasses.add(clazz);
   }

   public Field getField(Class<? extends SimpleActivity<?>> clazz, String fieldName) {
      synchronized (lock) {
         Map<String, Field> fieldMap = fields.get(clazz);
         if (fieldMap != null) {
            return fieldMap.get(fieldName);
         }
         cacheAndValidateClass(clazz);
         return getField(clazz, fieldName);
      }
   }

   public Method getMethod(Class<? extends SimpleActivity<?>> clazz, String methodName) {
      synchronized (lock) {
         Map<String, Method> methodMap = phases.get(clazz);
         if (methodMap != null) {
            return methodMap.get(methodName);
         }
         cacheAndValidateClass(clazz);
         return getMethod(clazz, methodName);
      }
   }

   public Collection<Method> getMethods(Class<? extends SimpleActivity<?>> clazz) {
      synchronized (lock) {
         Map<String, Method> methodMap = phases.get(clazz);
         if (methodMap != null) {
            return methodMap.values();
         }
         cacheAndValidateClass(clazz);
         return getMethods(clazz);
      }
   }

   public Map<String, Field> getFields(Class<? extends SimpleActivity<?>> clazz) {
      synchronized (lock) {
         Map<String, Field> fieldMap = fields.get(clazz);
         if (fieldMap != null) {
            return fieldMap;
         }
         cacheAndValidateClass(clazz);
         return getFields(clazz);
      }
   }

   public Map<String, Serializable> getState(SimpleActivity<?> simpleActivity) {
      Map<String, Serializable> state = new ConcurrentHashMap<>();

      Map<String, Field> fields = getFields((simpleActivity.getClass()));

      for (Entry<String, Field> entry : fields.entrySet()) {
         Serializable value;
         try {
            value = (Serializable) (entry.getValue().get(simpleActivity));
            if (entry.getKey() != null && value != null) {
               state.put(entry.getKey(), value);
            }
         } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new RuntimeException(e);
         }
      }
      return state;
   }

   public Map<String, Serializable> cloneState(SimpleActivity<?> activity) {
      Map<String, Serializable> state = getState(activity);
      return (Map<String, Serializable>) SerializationUtils.clone((Serializable) state);
   }

   /**
    * Given a class name and state... construct, initialize an instance of the activity
    * 
    * @param activityClass
    *           the SimpleActivity class to be created
    * @param handle
    *           the activity handle
    * @param entityId
    *           the activity entity id
    * @param parameters
    *           the state map
    * @param restored
    *           if the activity is restored
    * @throws RuntimeException
    *            On class instantiation/field setting errors
    * @return the created activity instance
    */
   public <T> SimpleActivity<T> createActivity(Class<? extends SimpleActivity<?>> activityClass,
                                               String handle, String entityId,
                                               Map<String, Serializable> parameters,
                                               boolean restored) {
      SimpleActivity<T> activity;
      try {
         activity = newInstance(activityClass);
         if (restored) {
            activity.setAsRestored();
         }
      } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
         throw new RuntimeException(e);
      }

      /* set the handle and entity id in the activity */
      try {
         handleField.set(activity, handle);
         entityIdField.set(activity, entityId);
      } catch (IllegalArgumentException | IllegalAccessException e) {
         throw new RuntimeException(e);
      }

      /* set all other fields */
      Map<String, Field> fields = getFields(activity.getClass());
      for (Entry<String, Field> entry : fields.entrySet()) {
         String name = entry.getKey();
         Field field = entry.getValue();
         Serializable value = parameters.get(name);
         try {
            field.set(activity, value);
         } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new RuntimeException(e);
         }
      }

      applicationContext.getAutowireCapableBeanFactory().autowireBean(activity);
      applicationContext.getAutowireCapableBeanFactory().initializeBean(activity, null);
      activity.afterDatabaseLoad();

      return activity;
   }

   /** Attempt to calculate default arguments for constructors. */
   public static Object[] getConstructorDefaultArguments(Constructor<?> ctor) {
      Class<?>[] ctorParams = ctor.getParameterTypes();
      Object[] args = new Object[ctorParams.length];
      for (int i = 0; i < ctorParams.length; ++i) {
         if (MethodUtils.isAssignmentCompatible(ctorParams[i], Character.class)) {
            args[i] = '\u0000';
         } else if (MethodUtils.isAssignmentCompatible(ctorParams[i], Byte.class)) {
            args[i] = (byte) 0;
         } else if (MethodUtils.isAssignmentCompatible(ctorParams[i], Short.class)) {
            args[i] = (short) 0;
         } else if (MethodUtils.isAssignmentCompatible(ctorParams[i], Integer.class)) {
            args[i] = 0;
         } else if (MethodUtils.isAssignmentCompatible(ctorParams[i], Long.class)) {
            args[i] = 0L;
         } else if (MethodUtils.isAssignmentCompatible(ctorParams[i], Float.class)) {
            args[i] = 0.0f;
         } else if (MethodUtils.isAssignmentCompatible(ctorParams[i], Double.class)) {
            args[i] = 0.0;
         } else if (MethodUtils.isAssignmentCompatible(ctorParams[i], Boolean.class)) {
            args[i] = false;
         } else if (MethodUtils.isAssignmentCompatible(ctorParams[i], URI.class)) {
            // a UUID
            args[i] = URI.create("11111111-1111-1111-1111-111111111111");
         } else if (MethodUtils.isAssignmentCompatible(ctorParams[i], String.class)) {
            args[i] = "";
         } else {
            args[i] = null;
         }
      }
      return args;
   }

   public static Constructor<?> getConstructor(Class<? extends SimpleActivity<?>> clazz) {
      // try to use accessible zero arg constructor!
      try {
         return clazz.getConstructor();
      } catch (NoSuchMethodException | SecurityException e) {
         // fallback on any public constructor
      }
      Constructor<?>[] ctors = clazz.getConstructors();
      if (ctors.length == 0) {
         throw new IllegalStateException("No public constructor for " + clazz.getName());
      }
      // return first public constructor
      return ctors[0];
   }

   private <T> SimpleActivity<T> newInstance(Class<? extends SimpleActivity<?>> clazz) throws InstantiationException,
                                                                                              IllegalAccessException,
                                                                                              IllegalArgumentException,
                                                                                              InvocationTargetException {
      Constructor<?> ctor = getConstructor(clazz);
      try {
         ctor.setAccessible(true);
      } catch (SecurityException e) {
         // might not be accessible, but might still be invocable
      }

      return (SimpleActivity<T>) ctor.newInstance(getConstructorDefaultArguments(ctor));
   }

   /** returns null for methods without a PhaseExceptions annotation. */
   public Class<? extends Throwable>[] getDeclaredExceptions(Method method) {
      synchronized (lock) {
         if (!cachedActivityClasses.contains(method.getDeclaringClass())) {
            cacheAndValidateClass((Class<? extends SimpleActivity<?>>) method.getDeclaringClass());
         }
         return declaredExceptions.get(method);
      }
   }

   public boolean isCacheResult(Class<? extends SimpleActivity<?>> clazz) {
      synchronized (lock) {
         if (!cachedActivityClasses.contains(clazz)) {
            cacheAndValidateClass(clazz);
         }
         return isCacheResults.contains(clazz);
      }
   }

   public EntityLockMode getEntityLockMode(Class<? extends SimpleActivity<?>> clazz) {
      synchronized (lock) {
         if (!cachedActivityClasses.contains(clazz)) {
            cacheAndValidateClass(clazz);
         }
         return entityLockModes.get(clazz);
      }
   }
}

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Transient;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Implements efficient manipulation of SimpleActivity's "context," which is all the member variables on the activity
 * subclass.
 *
 */
public class SimpleActivityPropertyAccess {
   private static final Logger logger = LoggerHelper.getLogger(SimpleActivityPropertyAccess.class);

   @Autowired
   private ApplicationContext applicationContext;

   /**
    * A field with this name should be added to each SimpleActivity subclass that declares phases:
    *
    * <pre>
    * <code>
    * private static final XyzActivity PHASES = Phases.of(XyzActivity.class);
    * </code>
    * </pre>
    *
    */
   public static final String PHASES_FIELD_NAME = "PHASES";

   /**
    * Phase methods need to begin with this prefix, e.g., phaseValidate.
    */
   public static final String PHASE_METHOD_PREFIX = "phase";

   /**
    * Not part of context.
    */
   private static final String HANDLE_FIELD_NAME = "handle";

   /**
    * Not part of context.
    */
   private static final String ENTITY_ID_FIELD_NAME = "entityId";

   /**
    * List of names of fields that are not part of the activity's context.
    */
   public static final Set<String> IGNORED_FIELDS = Sets.newHashSet(HANDLE_FIELD_NAME, ENTITY_ID_FIELD_NAME);

   // cache of class information
   /**
    * Tracks classes that have been cached and validated to indicate that "phases", "fields", and
    * "declaredExceptions" have been cached for a class and validated.
    */
   private Set<Class<? extends SimpleActivity<?>>> cachedActivityClasses = new HashSet<Class<? extends SimpleActivity<?>>>();

   /**
    * Stores activity/map(phase name/method) pairs as a cache of phase methods for the class.
    */
   private Map<Class<? extends SimpleActivity<?>>, Map<String, Method>> phases = new HashMap<Class<? extends SimpleActivity<?>>, Map<String, Method>>();

   /**
    * Stores activity/map(field name/field) pairs for the class.
    */
   private Map<Class<? extends SimpleActivity<?>>, Map<String, Field>> fields = new HashMap<Class<? extends SimpleActivity<?>>, Map<String, Field>>();

   /**
    * Map of phase method and list of declared exceptions.
    */
   private Map<Method, Class<? extends Throwable>[]> declaredExceptions = new HashMap<Method, Class<? extends Throwable>[]>();

   /**
    * Activity classes annotated with {@link CacheResult}.
    */
   private Set<Class<? extends SimpleActivity<?>>> isCacheResults = new HashSet<Class<? extends SimpleActivity<?>>>();

   /**
    * Entity lock modes of activity classes annotated with {@link EntityLock}.
    */
   private Map<Class<? extends SimpleActivity<?>>, EntityLockMode> entityLockModes = new HashMap<Class<? extends SimpleActivity<?>>, EntityLockMode>();

   /**
    * The handle field, corresponding to {@link SimpleActivity#handle}.
    */
   private Field handleField;

   /**
    * The entity ID field, corresponding to {@link SimpleActivity#entityId}.
    */
   private Field entityIdField;

   /**
    * Initializes the field references to {@link SimpleActivity#handle} and {@link SimpleActivity#entityId}.
    */
   public SimpleActivityPropertyAccess() {
      try {
         handleField = SimpleActivity.class.getDeclaredField(HANDLE_FIELD_NAME);
         handleField.setAccessible(true);

         entityIdField = SimpleActivity.class.getDeclaredField(ENTITY_ID_FIELD_NAME);
         entityIdField.setAccessible(true);
      } catch (NoSuchFieldException
            | SecurityException e
            ) {
         throw new RuntimeException(e);
      }
   }

   private final Object lock = new Object();

   private void cacheAndValidateClass(Class<? extends SimpleActivity<?>> clazz) {
      // Callers must hold the lock. The caches are plain HashMap and HashSet instances, so every
      // read and write of them has to happen under this monitor.
      assert Thread.holdsLock(this.lock);

      /* only process a subclass once */
      if (cachedActivityClasses.contains(clazz)) {
         return;
      }

      boolean hasPhasesField = false;

      Map<String, Method> phaseMap = new HashMap<String, Method>();
      Map<String, Field> fieldMap = new HashMap<String, Field>();

      // get the super class's phase method and fields since they need to be persisted
      if (SimpleActivity.class.isAssignableFrom(clazz.getSuperclass())) {
         cacheAndValidateClass((Class<? extends SimpleActivity<?>>) clazz.getSuperclass());
         fieldMap.putAll(fields.get(clazz.getSuperclass()));
         phaseMap.putAll(phases.get(clazz.getSuperclass()));
      }

      for (Field field : clazz.getDeclaredFields()) {
         String name = field.getName();

         // handle and entityId are written directly by createActivity through handleField and
         // entityIdField, so they are kept out of the context map.
         if (IGNORED_FIELDS.contains(name)
               || field.isSynthetic() // do not include synthetic fields (such as cached enum switch tables
                                      // or coverage test data)
               ) {
            continue;
         }

         field.setAccessible(true);

         // This check runs before static fields are skipped, because the PHASES field is itself
         // static.
         if (name.equals(PHASES_FIELD_NAME)
               && Modifier.isStatic(field.getModifiers())
               && Modifier.isFinal(field.getModifiers())
               && field.getType().equals(clazz)) {
            hasPhasesField = true;
         }

         if (Modifier.isStatic(field.getModifiers())) {
            // ignore static fields like 'logger'
            logger.trace("Ignoring static field {0}", field);
            continue;
         } else if (Modifier.isFinal(field.getModifiers())) {
            if (!field.isAnnotationPresent(Transient.class)) {
               throw new RuntimeException(String.format("Non-@Transient field cannot be final: %s", field));
            }
         }

         // @Autowired fields are filled by Spring in createActivity, after the context values are
         // set, so they are not persisted.
         if (field.isAnnotationPresent(Autowired.class)) {
            // ignore @Autowired fields
            logger.trace("Ignoring @Autowired field {0}", field);
            continue;
         } else if (field.isAnnotationPresent(Transient.class)
               || Modifier.isTransient(field.getModifiers())) {
            // ignore @Transient fields, but don't require them to be Serializable.
            logger.trace("Ignoring @Transient field {0}", field);
            continue;
         }

         // This only logs and never rejects the field. A value that is not Serializable at runtime
         // fails the cast in getState instead.
         if (!field.getType().isPrimitive()
               && !Serializable.class.isAssignableFrom(field.getType())
               && !(Collection.class.isAssignableFrom(field.getType())
                     || Map.class.isAssignableFrom(field.getType()))) {
            logger.trace("Non-serializable field type {0} (instance may be serializable)", field);
         }

         fieldMap.put(name, field);
      }

      for (Method method : clazz.getDeclaredMethods()) {
         String name = method.getName();

         // Phase methods are identified by their prefixed name and must return a Phase.
         if (name.startsWith(PHASE_METHOD_PREFIX)) {
            // The phase name is the method name without the prefix, for example phaseValidate
            // becomes "Validate". The return type must be exactly Phase; a method returning a
            // subtype of Phase throws.
            String phaseName = name.substring(PHASE_METHOD_PREFIX.length());

            if (!method.getReturnType().equals(Phase.class)) {
               throw new RuntimeException("Method starting with " + PHASE_METHOD_PREFIX
                       + " does not return a Phase: " + method);
            }

            /* allow non-public phase methods */
            method.setAccessible(true);
            // Methods with the same name share one key. Which one is kept depends on
            // getDeclaredMethods order, which is unspecified.
            phaseMap.put(phaseName, method);

            // cache annotations on method for phase
            PhaseExceptions annotation = method.getAnnotation(PhaseExceptions.class);
            if (annotation != null) {
               // The key is the Method of the declaring class, so an inherited phase is looked up
               // under its superclass Method.
               declaredExceptions.put(method, annotation.value());
            }
         }
      }

      // SimpleActivity itself is exempt from the PHASES warning.
      if (!hasPhasesField && !phaseMap.isEmpty() && !SimpleActivity.class.equals(clazz)) {
          // Warn when a class declares phase methods but no PHASES field.
         logger.warn("No " + PHASES_FIELD_NAME + " field declared. Define field: private static final {0} {1} = "
               + "com.vmware.vcloud.activity.toolkit.simple.Phases.of({0}.class);", clazz.getSimpleName(), PHASES_FIELD_NAME);
      }

      // Store whether this class has a CacheResult Annotation
      if (clazz.isAnnotationPresent(CacheResult.class)) {
          isCacheResults.add(clazz);
      }

      EntityLock entityLockAnnotation = clazz.getAnnotation(EntityLock.class);
      if (entityLockAnnotation != null) {
          // This assert only runs when assertions are enabled.
          assert entityLockAnnotation.value() == EntityLockMode.SHARED
                  || entityLockAnnotation.value() == EntityLockMode.EXCLUSIVE :
                  "unknown entity lock mode: " + entityLockAnnotation.value();

          entityLockModes.put(clazz, entityLockAnnotation.value());
      }

      // Results are stored only after every check has passed. If an exception is thrown above, the
      // class stays uncached and is validated again on the next call. Any declaredExceptions
      // entries already added remain.
      fields.put(clazz, fieldMap);
      phases.put(clazz, phaseMap);
      // mark complete
      cachedActivityClasses.add(clazz);
   }

   /**
    * Returns a field with the specified name in a class, if the field exists.
    *
    * @param clazz
    *           to examine.
    * @param fieldName
    *           to search.
    * @return field found.
    */
   public Field getField(Class<? extends SimpleActivity<?>> clazz, String fieldName) {
      synchronized (this.lock) {
         Map<String, Field> fieldMap = fields.get(clazz);

         // Returns null when the class has no context field with that name. After caching, the
         // recursive call always takes this branch.
         if (fieldMap != null) {
            /* class has been cached and validated */
            return fieldMap.get(fieldName);
         } else {
            /* cache and validate */
            cacheAndValidateClass(clazz);

            return getField(clazz, fieldName);
         }
      }
   }

   /**
    * Obtains the phase with the specified name.
    *
    * @param clazz
    *           to use.
    * @param methodName
    *           to find.
    * @return method found.
    */
   public Method getMethod(Class<? extends SimpleActivity<?>> clazz, String methodName) {
      synchronized (this.lock) {
         Map<String, Method> methodMap = phases.get(clazz);

         if (methodMap != null) {
            /* class has been cached and validated */
            return methodMap.get(methodName);
         } else {
            // Refresh the phase cache
            cacheAndValidateClass(clazz);

            // return the value from the cache
            return getMethod(clazz, methodName);
         }
      }
   }

   /**
    * Obtains a collection of Method objects that represent phases.
    *
    * @param clazz
    *           to use.
    * @return phase methods.
    */
   public Collection<Method> getMethods(Class<? extends SimpleActivity<?>> clazz) {
      synchronized (this.lock) {
         Map<String, Method> methodMap = phases.get(clazz);

         // The returned view is backed by the cached map and is shared by all callers.
         if (methodMap != null) {
            /* class has been cached and validated */
            return methodMap.values();
         } else {
            /* cache and validate */
            cacheAndValidateClass(clazz);

            return getMethods(clazz);
         }
      }
   }

   /**
    * Returns all declared fields for a class.
    *
    * @param clazz
    *           to examine.
    * @return map of field names and field references.
    */
   public Map<String, Field> getFields(Class<? extends SimpleActivity<?>> clazz) {
      synchronized (this.lock) {
         Map<String, Field> fieldMap = fields.get(clazz);

         // This is the cached map instance itself. The createActivity and getState methods iterate
         // it outside the lock.
         if (fieldMap != null) {
            /* class has been cached and validated */
            return fieldMap;
         } else {
            /* cache and validate */
            cacheAndValidateClass(clazz);

            return getFields(clazz);
         }
      }
   }

   /**
    * Returns the non-null values of the activity's context fields, keyed by field name.
    *
    * @param simpleActivity
    *           to use.
    * @return map of field names and values.
    */
   public Map<String, Serializable> getState(SimpleActivity<?> simpleActivity) {
      /*
       * The concurrent hash map allows modifications while other threads may be stepping through elements without
       * throwing concurrent modification exceptions.
       */
      Map<String, Serializable> state = new ConcurrentHashMap<String, Serializable>();

      Map<String, Field> fields = getFields((Class<? extends SimpleActivity<?>>) simpleActivity.getClass());

      for (Map.Entry<String, Field> entry : fields.entrySet()) {
         try {
            // Field.get boxes primitive values. Null values are left out of the state map.
            Serializable value = (Serializable) entry.getValue().get(simpleActivity);

            if (entry.getKey() != null && value != null) {
               state.put(entry.getKey(), value);
            }
         } catch (IllegalArgumentException
               | IllegalAccessException e
               ) {
            throw new RuntimeException(e);
         }
      }

      return state;
   }

   /**
    * Clones the state of an activity deeply, by serialization.
    *
    * @param activity
    *           to use.
    * @return map of cloned state.
    */
   public Map<String, Serializable> cloneState(SimpleActivity<?> activity) {
      Map<String, Serializable> state = getState(activity);

      // The whole map is serialized and read back, so every value must be serializable in depth
      // for this to succeed.
      return (Map<String, Serializable>) SerializationUtils.clone((Serializable) state);
   }

   /**
    * Creates a new activity of the specified class and initializes its fields with the specified state.
    *
    * @param clazz
    *           to create.
    * @param handle
    *           to identify the activity to the caller.
    * @param entityId
    *           to identify the context of the activity's execution.
    * @param parameters
    *           to initialize the new object.
    * @param restored
    *           to determine if the activity was deserialized. In some cases, state that is not serialized should be
    *           initialized if it hasn't been deserialized
    * @return object.
    */
   public <T> SimpleActivity<T> createActivity(Class<? extends SimpleActivity<?>> clazz, String handle, String entityId,
         Map<String, Serializable> parameters, boolean restored) {
      SimpleActivity<T> activity;
      try {
         // Constructor arguments are placeholder defaults. Context fields are overwritten below.
         activity = newInstance(clazz);

         // set the restored flag of the activity based on method parameter
         if (restored) {
            // The restored flag is set before fields, autowiring and initialization, so
            // initialization callbacks can see it.
            activity.setAsRestored();
         }
      } catch (InstantiationException
            | IllegalAccessException
            | InvocationTargetException e) {
         throw new RuntimeException(e);
      }

      try {
         handleField.set(activity, handle);
         entityIdField.set(activity, entityId);
      } catch (IllegalArgumentException
            | IllegalAccessException e
            ) {
         throw new RuntimeException(e);
      }

      Map<String, Field> fields = getFields((Class<? extends SimpleActivity<?>>) activity.getClass());

      for (Map.Entry<String, Field> entry : fields.entrySet()) {
         String name = entry.getKey();
         Field field = entry.getValue();

         // A name missing from parameters writes null into a reference field, clearing any value
         // the constructor set. Primitive fields keep their constructor value, because null cannot
         // be written to them. Parameter names with no matching field are ignored.
         Serializable value = parameters.get(name);
         if (value == null && field.getType().isPrimitive()) {
            continue;
         }

         try {
            field.set(activity, value);
         } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new RuntimeException(e);
         }
      }

      // Let Spring inject dependencies and initialize the activity
      applicationContext.getAutowireCapableBeanFactory().autowireBean(activity);
      applicationContext.getAutowireCapableBeanFactory().initializeBean(activity, null);

      // This runs last, after state, injection and initialization are all in place.
      activity.afterDatabaseLoad();

      return activity;
   }

   /**
    * Returns a Java default value for each constructor parameter token. This is a utility method that is used to create
    * an object instance. Since the object instance is deserialized later, the values can be anything.
    *
    * @param ctor
    *           to process.
    * @return object array with default values.
    */
   public static Object[] getConstructorDefaultArguments(Constructor<?> ctor) {
      final Class<?>[] ctorParams = ctor.getParameterTypes();
      Object[] args = new Object[ctorParams.length];

      for (int i = 0; i < ctorParams.length; ++i) {
         // The first branch whose type accepts the wrapper wins, so the order matters. For
         // example, an Object parameter receives (char) 0, and a Number parameter receives (byte)
         // 0.
         if (ctorParams[i].isAssignableFrom(Character.class) || char.class.equals(ctorParams[i])) {
            args[i] = (char) 0;
         }
         else if (ctorParams[i].isAssignableFrom(Byte.class) || byte.class.equals(ctorParams[i])) {
            args[i] = (byte) 0;
         }
         else if (ctorParams[i].isAssignableFrom(Short.class) || short.class.equals(ctorParams[i])) {
            args[i] = (short) 0;
         }
         else if (ctorParams[i].isAssignableFrom(Integer.class) || int.class.equals(ctorParams[i])) {
            args[i] = 0;
         }
         else if (ctorParams[i].isAssignableFrom(Long.class) || long.class.equals(ctorParams[i])) {
            args[i] = 0L;
         }
         else if (ctorParams[i].isAssignableFrom(Float.class) || float.class.equals(ctorParams[i])) {
            args[i] = 0.0f;
         }
         else if (ctorParams[i].isAssignableFrom(Double.class) || double.class.equals(ctorParams[i])) {
            args[i] = 0.0d;
         }
         else if (ctorParams[i].isAssignableFrom(Boolean.class) || boolean.class.equals(ctorParams[i])) {
            args[i] = false;
         }
         // Use a placeholder URI instead of null, since some objects may dereference it.
         else if (ctorParams[i].isAssignableFrom(URI.class)) {
            args[i] = URI.create("11111111-1111-1111-1111-111111111111");
         }
         else if (ctorParams[i].isAssignableFrom(String.class)) {
            // Parameter types such as CharSequence that accept String receive an empty string.
            args[i] = "";
         } else {
            // Any other reference parameter receives null.
            args[i] = null;
         }
      }

      return args;
   }

   /**
    * Look for a public zero-argument constructor, if it exists. If not, pick the first public constructor.
    *
    * @param clazz
    *           to check.
    * @return first constructor found
    * @throws IllegalStateException
    *            if no constructors are found.
    */
   public static Constructor<?> getConstructor(Class<? extends SimpleActivity<?>> clazz) {
      try {
         // This finds only a public no-argument constructor. Among several public constructors,
         // getConstructors order is unspecified, so "first" is not fixed.
         return clazz.getConstructor();
      } catch (NoSuchMethodException
            | SecurityException e
            ) {
         Constructor<?>[] ctors = clazz.getConstructors();

         if (ctors.length == 0) {
            throw new IllegalStateException("No public constructor for " + clazz.getName());
         }

         return ctors[0];
      }
   }

   /**
    * Instantiates the class by reflection, passing default constructor arguments.
    *
    * @param clazz
    *           to instantiate.
    * @return a SimpleActivity instance.
    */
   private <T> SimpleActivity<T> newInstance(Class<? extends SimpleActivity<?>> clazz) throws InstantiationException,
         IllegalAccessException, IllegalArgumentException, InvocationTargetException {
      final Constructor<?> ctor = getConstructor(clazz);

      /* allow non-public constructor */
      try {
         // Only public constructors reach this point, so a failure here does not stop the call.
         ctor.setAccessible(true);
      } catch (SecurityException e) {
         /* proceed as if public */
      }

      return (SimpleActivity<T>) ctor.newInstance(getConstructorDefaultArguments(ctor));
   }

   /**
    * Returns the list of exceptions that may be returned by a phase method.
    *
    * @param method
    *           to examine.
    * @return exceptions declared.
    */
   public Class<? extends Throwable>[] getDeclaredExceptions(Method method) {
      synchronized (this.lock) {
         // The declaring class is used because an inherited method belongs to its superclass's
         // cache entry.
         if (!cachedActivityClasses.contains(method.getDeclaringClass())) {
            cacheAndValidateClass((Class<? extends SimpleActivity<?>>) method.getDeclaringClass());
         }

         // Returns null when the method has no @PhaseExceptions annotation.
         return declaredExceptions.get(method);
      }
   }

   public boolean isCacheResult(Class<? extends SimpleActivity<?>> clazz) {
       synchronized (this.lock) {
           if (!cachedActivityClasses.contains(clazz)) {
               cacheAndValidateClass(clazz);
           }

           return isCacheResults.contains(clazz);
       }
   }

   public EntityLockMode getEntityLockMode(Class<? extends SimpleActivity<?>> clazz) {
      synchronized (this.lock) {
         if (!cachedActivityClasses.contains(clazz)) {
            cacheAndValidateClass(clazz);
         }

         // Returns null for classes without @EntityLock.
         return entityLockModes.get(clazz);
      }
   }
}

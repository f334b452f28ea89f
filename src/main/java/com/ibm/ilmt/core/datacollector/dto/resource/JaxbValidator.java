package com.ibm.ilmt.core.datacollector.dto.resource;

import com.ibm.license.mgmt.pdf.Copyright;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Checks that an object of the JAXB classes has a value in each field its annotations mark as
 * required (XmlElement or XmlAttribute with required = true), and so in each object of those
 * classes it holds, also in lists. Marshalling does not check it; a report without them would be
 * refused when it is read back.
 */
public final class JaxbValidator {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * A required field without a value.
	 */
	public static class ValidationException extends Exception {

		private static final long serialVersionUID = 1L;

		public ValidationException(String message) {
			super(message);
		}
	}

	private JaxbValidator() {
	}

	/**
	 * @throws ValidationException naming the path of the first required field found without a value
	 */
	public static void validateRequiredRecursive(Object object) throws ValidationException {
		// Null is refused here, so validate() can assume a non-null object.
		if (object == null) {
			throw new ValidationException("No object to validate"); //$NON-NLS-1$
		}
		// The path starts at the simple class name, for example
		// "CapacityReport.clusterLayer[0].hostLayer[2].uuid".
		validate(object, object.getClass().getSimpleName());
	}

	private static void validate(Object object, String path) throws ValidationException {
		// Walks up through the superclasses so that inherited fields are checked too, stopping at
		// Object.
		for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
						|| field.isAnnotationPresent(XmlTransient.class)) {
					continue;
				}
				String fieldPath = path + "." + field.getName(); //$NON-NLS-1$
				Object value;
				try {
					// The fields are private. Any failure to read one is reported as a
					// ValidationException naming the field.
					field.setAccessible(true);
					value = field.get(object);
				} catch (IllegalAccessException | RuntimeException e) {
					throw new ValidationException(fieldPath + " cannot be read: " + e.getMessage()); //$NON-NLS-1$
				}
				// field.get boxes primitives, so they are never null here and required ints or
				// booleans always pass.
				if (value == null) {
					if (isRequired(field)) {
						throw new ValidationException(fieldPath + " is required"); //$NON-NLS-1$
					}
				} else if (value instanceof Collection) {
					int i = 0;
					for (Object item : (Collection<?>) value) {
						// A null item fails even in a list that is not required, since it cannot
						// be written.
						if (item == null) {
							throw new ValidationException(fieldPath + "[" + i + "] is empty"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						// Items of other types, such as strings, are not descended into.
						if (isJaxbClass(item.getClass())) {
							validate(item, fieldPath + "[" + i + "]"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						i++;
					}
				} else if (isJaxbClass(value.getClass())) {
					validate(value, fieldPath);
				}
			}
		}
	}

	private static boolean isRequired(Field field) {
		XmlElement element = field.getAnnotation(XmlElement.class);
		XmlAttribute attribute = field.getAnnotation(XmlAttribute.class);
		return (element != null && element.required()) || (attribute != null && attribute.required());
	}

	private static boolean isJaxbClass(Class<?> c) {
		// Enums also carry XmlType, but their constants are values, not objects with required
		// fields.
		return !c.isEnum() && c.isAnnotationPresent(XmlType.class);
	}
}

package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This class is used to cache the styles property for reuse, so can reduce the
 * memory cost.
 * 
 */
public final class StylePropertyCache {

	/**
	 * The font size cache for small type.
	 */
	private static int fontSizeSmall, fontSizeSmallScaled;

	/**
	 * The font size cache for medium type.
	 */
	private static int fontSizeMedium, fontSizeMediumScaled;

	/**
	 * The font size cache for large type.
	 */
	private static int fontSizeLarge, fontSizeLargeScaled;

	static {
		fontSizeSmall = FontUtil.getFontHeight(FontUtil.getFont(0, 8));
		fontSizeSmallScaled = FontUtil.getFontHeight(FontUtil
				.getFont(1, 8));
		fontSizeMedium = FontUtil.getFontHeight(FontUtil.getFont(0,
				0));
		fontSizeMediumScaled = FontUtil.getFontHeight(FontUtil.getFont(1,
				0));
		fontSizeLarge = FontUtil.getFontHeight(FontUtil.getFont(0,
				16));
		fontSizeLargeScaled = FontUtil.getFontHeight(FontUtil.getFont(1,
				16));
	}

	/**
	 * The default value for the none property cache.
	 */
	private static final byte[] defaultValue;

	/**
	 * The offsets for the position of each property.
	 */
	private final byte[] offsets;

	/**
	 * All the pooled property values, length is vaired according to the number
	 * of properties.
	 */
	private Vector valuePool;

	/**
	 * The execution count
	 */
	private int accessCount;

	/**
	 * The total time in millisecond for all the execution.
	 */
	private long totalTimeMillis;

	/**
	 * The byte length of each property value; turned into offsets when the
	 * class is loaded.
	 */
	private static final byte[] propertyLengths = new byte[] { 0x04, 0x00,
			0x00, 0x00, 0x04, 0x01, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x02,
			0x01, 0x00, 0x01, 0x01, 0x01, 0x02, 0x00, 0x01, 0x00, 0x02, 0x02,
			0x02, 0x02, 0x04, 0x04, 0x04, 0x04, 0x02, 0x02, 0x02, 0x02, 0x01,
			0x01, 0x01, 0x01, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02,
			0x02, 0x02, 0x02, 0x02, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x02,
			0x02, 0x02, 0x02, 0x01, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * The value types of two byte values, indexed by their 3 bit prefix.
	 */
	private static final byte[] valueTypeCodes = new byte[] { 0, 1, 3, 4,
			0x0009, 0x0009, 16 };

	static {
		// Pepare the default value for the style property.
		int totalLen = 0;
		int offset = 0;
		int length = StylePropertyCache.propertyLengths.length;
		for (int i = 0; i < length; i++) {
			int byteLen = StylePropertyCache.propertyLengths[i];
			// The lengths table is rewritten in place into start offsets, so after class load
			// entry i is the offset of property i and entry i+1 minus entry i is its length. For
			// example, the leading lengths 4,0,0,0,4 become offsets 0,4,4,4,4,8.
			StylePropertyCache.propertyLengths[i] = (byte) offset;
			offset += byteLen;
			totalLen += byteLen;
		}

		// Built from the final running total, so this array is as long as the full layout and
		// every stored offset is within it.
		defaultValue = new byte[totalLen];
		// The default row covers properties 0 to 63, and scale factor 0 leaves converted lengths
		// unscaled. This must run after the offsets are built, because fillProperties reads them
		// through the constructor.
		new StylePropertyCache().fillProperties(PropertySource.defaultSource,
				63, StylePropertyCache.defaultValue, 0);
	}

	/**
	 * constructor
	 */
	public StylePropertyCache() {
		super();
		// Prepare the data.
		this.valuePool = new Vector();
		this.accessCount = 0;
		this.totalTimeMillis = 0L;
		// Every instance shares the static table, which by now holds offsets rather than lengths.
		this.offsets = StylePropertyCache.propertyLengths;
	}

	/**
	 * Get the index corresponding to the property.
	 * 
	 * @param propertySource
	 *            The proeprty source.
	 * @param type
	 *            The scale factor (in 1/256) applied to converted lengths.
	 * @return The pool index corrsponding the property.
	 */
	public final int internProperty(final PropertySource propertySource,
			final int type) {

		int poolIndex = -1;

		// Try to get all the property values as an array, so can be compared at
		// once.
		this.accessCount++;
		long startTime = System.currentTimeMillis();
		if (propertySource != null && !propertySource.isEmpty()) {
			// Compose all the property values into a byte array.
			int maxProperty = propertySource.maxProperty;
			// The row is only as long as the offset after maxProperty, so properties past
			// maxProperty are not stored and readers fall back to defaultValue.
			byte[] composedValue = new byte[this.offsets[maxProperty + 1]];
			this.fillProperties(propertySource, maxProperty, composedValue, type);

			// Try to get its index
			poolIndex = this.internValue(composedValue);

			// Only the non-empty path adds to the timing, while accessCount counts every call.
			this.totalTimeMillis += (System.currentTimeMillis() - startTime);
		} else {
			// Add a default value to the pool.
			poolIndex = this.internValue(StylePropertyCache.defaultValue);
		}

		return poolIndex;
	}

	/**
	 * Find an equal value in the pool, or add the value to it.
	 * 
	 * @param value
	 *            The value bytes.
	 * @return The pool index of the value.
	 */
	private int internValue(byte[] value) {
		int before = this.valuePool.size();
		int index = before;
		// Try to find a matching interned value.
		matchloop: while (index-- > 0) {
			byte[] currentValue = this.getValueBytes(index);
			// if they're reference identical
			if (currentValue == value) {
				return index;
			}

			// if their lengths aren't identical, they
			// can't be equal.
			if (currentValue.length != value.length) {
				continue matchloop;
			}

			int j = currentValue.length;
			while (j-- > 0) {
				if (currentValue[j] != value[j]) {
					continue matchloop;
				}
			}

			return index; // intern from the pool, we've got it.
		}

		// If no interned pool value matches this one, add it:
		this.valuePool.addElement(value);
		// The new value is stored by reference, so the caller must not change the array
		// afterwards.
		return this.valuePool.size() - 1;
	}

	/**
	 * Remove all the cached style values.
	 */
	public final void clearValues() {
		// Indices handed out before this call stop being valid.
		this.valuePool.removeAllElements();
	}

	/**
	 * Get the value for the specified entry.
	 * 
	 * @param entry
	 *            The value index.
	 * @return The property value.
	 */
	private byte[] getValueBytes(final int entry) {
		return (byte[]) this.valuePool.elementAt(entry);
	}

	/**
	 * Get the style property value at the specified entry and type.
	 * 
	 * @param entry
	 *            The value entry index.
	 * @param propertyName
	 *            The type in enumerte 'property name'
	 * @return The specified style property value.
	 */
	public final int readPropertyValue(final int entry, final int propertyName) {
		int valueSize = this.getValueSize(propertyName);
		if (valueSize == 0) {
			// Not a stored property.
			throw new IllegalArgumentException();
		}

		byte[] bytes = this.getValueBytes(entry);
		byte offset = this.offsets[propertyName];
		// A shorter row was filled only up to a lower maxProperty, so later properties come from
		// the default row.
		if (offset >= bytes.length) {
			// Using the default value.
			bytes = StylePropertyCache.defaultValue;
		}

		// Compose the return value.
		int returnValue;
		switch (valueSize) {
		case 1:
			// Only add the signed byte, no conversion needs.
			returnValue = bytes[offset];
			break;
		case 2:
			// The upper 3 bits are the prefix, the lower 13 bits the value.
			int prefix = (bytes[offset] & 0xFF) >> 5;
			returnValue = ((bytes[offset] & 0x1F) << 8)
					| (bytes[offset + 1] & 0xFF);
			if (prefix == 6) {
				// The high byte of a type-16 value is fixed, so only the signed low byte is
				// returned and -1 comes back as -1.
				returnValue = bytes[offset + 1];
			} else if (prefix == 5) {
				returnValue = -returnValue;
			}

			break;
		case 4:
			// Big-endian, with the first byte left signed so the sign of the whole int is kept.
			returnValue = (bytes[offset] << 24) | ((bytes[offset + 1] & 0xFF)
					<< 16)
					| ((bytes[offset + 2] & 0xFF) << 8)
					| (bytes[offset + 3] & 0xFF);
			break;
		default:
			returnValue = -1;
		}
		return returnValue;
	}

	/**
	 * Get the byte size of a stored property value.
	 * 
	 * @param propertyName
	 *            The property index.
	 * @return The number of bytes, 0 if the property is not stored.
	 */
	private int getValueSize(final int propertyName) {
		// The corresponding entry length is eqals to the
		// next offsets entry value substracts the current
		// property entry value.
		return this.offsets[propertyName + 1] - this.offsets[propertyName];
	}

	/**
	 * Get the value type for the specified property name.
	 * 
	 * @param entry
	 *            The property cache pool's entry index.
	 * @param propertyName
	 *            The type in enumerate 'property name'
	 * @return The value type.
	 */
	public final int getValueType(final int entry, final int propertyName) {
		int valueSize = this.getValueSize(propertyName);
		switch (valueSize) {
		case 1:
			// The one-byte properties 7, 13 and 51 hold font or size-class values of type 19. All
			// other one-byte properties hold type 16.
			if (propertyName == 51
					|| propertyName == 13
					|| propertyName == 7) {
				return 19;
			} else {
				return 16;
			}

		case 2:
			byte[] bytes = this.getValueBytes(entry);
			byte offset = this.offsets[propertyName];
			if (offset >= bytes.length) {
				// Using the default value.
				bytes = StylePropertyCache.defaultValue;
			}
			// Both prefix 4 (positive) and prefix 5 (negative) map to type 9. Prefix 7 is outside
			// the table and throws.
			return valueTypeCodes[(bytes[offset] & 0xFF) >> 5];
		case 4:
			return 17;
		default:
			return -1;
		}
	}

	/**
	 * Convert the stored value of a property to pixels. Percentage values are
	 * applied to the given base.
	 * 
	 * @param propertyIndex
	 *            The property cache pool's entry index.
	 * @param styleType
	 *            The type in enumerate 'property name'
	 * @param base
	 *            The base value to be calculated with.
	 * @return The converted value, 0 if it can not be converted.
	 */
	public final int toPixels(int propertyIndex, int styleType, int base) {
		final int type = this.getValueType(propertyIndex, styleType);
		final int value = this.readPropertyValue(propertyIndex, styleType);

		// Type 1 is stored in whole percent, so a stored 50 with base 300 gives 150.
		if (type == 1) {
			return base * value / 100;
		}

		int returnValue = 0;
		switch (type) {
		case 0:
		case 3:
			// Types 0 and 3 scale the font size of the size class in property 7 by value/100. Type
			// 4 uses half of that font size.
			returnValue = StylePropertyCache.getFontSize(this.readPropertyValue(
					propertyIndex, 7));
			returnValue = returnValue * value / 100;
			break;
		case 4:
			returnValue = StylePropertyCache.getFontSize(this.readPropertyValue(
					propertyIndex, 7));
			returnValue = (returnValue >> 1) * value / 100;
			break;
		case 9:
			returnValue = value;
			break;
		default:
			// Other types return 0.
		}

		return returnValue;
	}

	/**
	 * This is internal method for fill the properties.
	 * 
	 * @param propertySource
	 *            The property source.
	 * @param maxProperty
	 *            The maximal property.
	 * @param valueEntry
	 *            The value array to be filled in.
	 * @param scaleFactor
	 *            The scale factor in 1/256, only applied to positive values
	 *            converted from length units.
	 */
	private void fillProperties(final PropertySource propertySource,
			final int maxProperty, final byte[] valueEntry,
			final int scaleFactor) {

		// Recorde all the properties.
		for (int type = 0; type <= maxProperty; type++) {
			// Check whether it's valid property.
			if (this.getValueSize(type) == 0) {
				// Not valid.
				continue;
			}

			// Prepare the preifix.
			int valueType = propertySource.getValueType(type);
			int value = propertySource.getValue(type);

			switch (type) {
			// Property 5 keeps only type-16 values, and anything else is written as -1.
			case 5:
				// Only values of type 16 are kept, others are cleared to default.
				if (propertySource.isSet(type)
						&& valueType == 16) {
					this.writeValue(valueEntry, type, value,
							16);
				} else {
					// Clear it to default.
					this.writeValue(valueEntry, type, -1,
							16);
				}
				break;
			case 7:
				// Only values of type 19 are kept, others are replaced by the
				// resolved font size class.
				if (propertySource.isSet(type)
						&& valueType == 19) {
					this.writeValue(valueEntry, type, value,
							19);
				} else {
					// When property 7 is not given as type 19, the size class is worked out from
					// properties 10 and 11 instead.
					this.writeValue(valueEntry, type,
							StylePropertyCache.resolveFontSize(propertySource),
							19);
				}
				break;
			case 13:
			case 51:
				// Only values of type 19 are kept, others are cleared to default.
				if (propertySource.isSet(type)
						&& valueType == 19) {
					this.writeValue(valueEntry, type, value,
							19);
				} else {
					// Clear it to default.
					this.writeValue(valueEntry, type, -1,
							19);
				}
				break;

			default:
				switch (valueType) {
				case 0:
				case 3:
				case 4:
					// Types 0, 3 and 4 are stored at a tenth of the source value, and type 1 at a
					// thousandth, to fit the 13-bit field.
					this.writeValue(valueEntry, type, value / 10, valueType);
					break;
				case 1:
					// Decrease the precision to save memory cost.
					this.writeValue(valueEntry, type, value / 1000,
							1);
					break;
				case 2:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					// Convert the length into pixel value.
					value = StylePropertyCache.convertUnit(valueType, value);

					// Some times should scale its value.
					if (scaleFactor > 0) {
						// Negative lengths are never scaled. For example, 40 px with factor 384
						// becomes 60 px.
						if (value > 0) {
							value = value * scaleFactor / 256;
						}
					}

					this.writeValue(valueEntry, type, value,
							9);

					break;
				case 16:
					this.writeValue(valueEntry, type, value, 16);
					break;
				case 17:
					this.writeValue(valueEntry, type, value, 17);
					break;
				default:
					// Clear it to default.
					this.writeValue(valueEntry, type, -1,
							16);
				}
			}
		}
	}

	/**
	 * Write the value for the corresponding propert.
	 * 
	 * @param valueEntry
	 *            The value array.
	 * @param type
	 *            The type in enumverate 'property name'
	 * @param value
	 *            The value to be stored. Two byte values are limited to -8191
	 *            to 8191, and only type 9 keeps negative values.
	 * @param valueType
	 *            The type of the value, which selects the stored prefix.
	 */
	private void writeValue(final byte[] valueEntry, final int type,
			int value, final int valueType) {
		// The value size which determins the correct way to set the bytes.
		int valueSize = this.getValueSize(type);
		byte offset = this.offsets[type];
		switch (valueSize) {
		case 1:
			// Convert to a byte.
			valueEntry[offset] = (byte) value;
			break;
		case 4:
			valueEntry[offset] = (byte) (value >> 24);
			valueEntry[offset + 1] = (byte) (value >> 16);
			valueEntry[offset + 2] = (byte) (value >> 8);
			valueEntry[offset + 3] = (byte) (value);

			break;
		case 2:
			// For type 16, the first byte is always 0xC0 (prefix 6) and only the low byte of the
			// value is kept, so the value must fit in a signed byte.
			if (valueType == 16) {
				valueEntry[offset] = (byte) (0xC040 >> 8);
				valueEntry[offset + 1] = (byte) (value);
				break;
			}

			// Values are clamped to 13 bits, so 9000 is stored as 8191.
			if (value > 0x1FFF) {
				value = 0x1FFF;
			} else if (value < -0x1FFF) {
				value = -0x1FFF;
			}
			// For negative values, only type 9 is supported.
			if (value < 0 && valueType != 9) {
				value = 0;
			}

			// Add the prefix code of the value type.
			switch (valueType) {
			case 9:
				if (value >= 0) {
					// Positive value, prefix 4.
					value |= 0x8000;
				} else {
					// Negative value, prefix 5.
					value = -value;
					value |= 0xA000;
				}
				break;
			case 1:
				value |= 0x2000;
				break;
			case 3:
				value |= 0x4000;
				break;
			case 4:
				value |= 0x6000;
				break;
			default:
				// Type 0 and any other type get prefix 0, which reads back as type 0.
				break;
			}

			// Convert to two bytes.
			valueEntry[offset] = (byte) (value >> 8);
			valueEntry[offset + 1] = (byte) (value);
			break;
		default:
		}
	}

	/**
	 * write style value pool to out.
	 * 
	 * @param out
	 *            The output stream.
	 * @throws IOException
	 */
	public final void writeTo(final DataOutputStream out) throws IOException {
		// The reader checks this header integer, and the second integer written next is skipped on
		// read.
		out.writeInt(324227632);
		out.writeInt(0);
		ItemData.writeVector(out, this.valuePool);
	}

	/**
	 * Initilize the style values.
	 * 
	 * @param in
	 *            The input stream.
	 * @throws IOException
	 */
	public final void readFrom(final DataInputStream in) throws IOException {
		int magicNumber = in.readInt();
		if (magicNumber != 324227632) {
			// To make sure the file is valid.
			throw new IllegalArgumentException();
		}

		// Skip the second header value.
		in.readInt();
		// This replaces the whole pool, so indices from before the read no longer apply.
		this.valuePool = ItemData.readVector(in);
	}

	/**
	 * Convert length values to pixel values using the screen resolution.
	 * 
	 * @param type
	 *            The unit type code.
	 * @param value
	 *            The original value.
	 * @return The converted value, or the original value for other types.
	 */
	private static int convertUnit(final int type, final int value) {
		switch (type) {
		case 2:
			// Source values are in thousandths of a unit. Case 2 is per 2.54 units per inch, case
			// 6 per 25.4, case 7 per 6 and case 8 per 72, all at the given dpi. For example, value
			// 72000 of type 8 at 96 dpi gives 96. Large values can overflow int before the
			// division.
			return value * PropertySource.dpi * 100 / 254 / 1000;
		case 5:
			return value * PropertySource.dpi / 1000;
		case 6:
			return value * PropertySource.dpi * 10 / 254 / 1000;
		case 7:
			return value * PropertySource.dpi / 6 / 1000;
		case 8:
			return value * PropertySource.dpi / 72 / 1000;
		case 9:
			return value / 1000;
		default:
			return value;
		}
	}

	/**
	 * Resolve a length using property 11 of the property source.
	 * 
	 * @param propertySource
	 *            The styled property.
	 * @param typeValue
	 *            The value to be resolved.
	 * @return The resolved length, or typeValue if property 11 is not set.
	 */
	public static final int resolveLength(final PropertySource propertySource,
			int typeValue) {

		if (propertySource == null || propertySource.isEmpty()) {
			return typeValue;
		}

		if (!propertySource.isSet(11)) {
			// No effect
			return typeValue;
		}

		// Need convert
		int resolvedValue = typeValue;

		int unitType = propertySource.getValueType(11);
		int value = propertySource.getValue(11);
		switch (unitType) {
		case 0:
		case 3:
			// Types 0 and 3 scale typeValue by value/1000, and type 1 by value/100000.
			resolvedValue = value * typeValue / 1000;
			break;
		case 1:
			resolvedValue = typeValue * value / 100000;
			break;
		case 2:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			// Absolute lengths ignore typeValue.
			resolvedValue = StylePropertyCache.convertUnit(unitType, value);
			break;
		case 4:
			// Get the font size of the resolved size class.
			resolvedValue = StylePropertyCache
					.getFontSize(StylePropertyCache
							.resolveFontSize(propertySource));
			break;

		case 16:
			int propertyValue = value;
			switch (propertyValue) {
			case 10:
				resolvedValue = StylePropertyCache.fontSizeMedium;
				break;
			case 60:
			case 61:
			case 62:
				resolvedValue = StylePropertyCache.fontSizeSmall;
				break;
			case 63:
				resolvedValue = StylePropertyCache.fontSizeLarge;
				break;
			case 66:
			case 67:
				switch (propertyValue) {
				case 66:
					// Code 66 raises only the small size to medium, code 67 lowers only the large
					// size to medium, and any other size passes through unchanged.
					if (typeValue == StylePropertyCache.fontSizeSmall) {
						// small steps up to medium.
						resolvedValue = StylePropertyCache.fontSizeMedium;
					} else {
						resolvedValue = typeValue;
					}
					break;
				case 67:
					if (typeValue == StylePropertyCache.fontSizeLarge) {
						// large steps down to medium.
						resolvedValue = StylePropertyCache.fontSizeMedium;
					} else {
						resolvedValue = typeValue;
					}
					break;
				default:
					resolvedValue = typeValue;
				}
				break;

			default:
				// Any other type-16 code falls back to the small font size.
				resolvedValue = StylePropertyCache.fontSizeSmall;
			}
			break;
		default:
		}

		return resolvedValue;
	}

	/**
	 * Resolve the font size class from properties 10 and 11. If property 11
	 * has type 9, its value is used as the base font size, otherwise the
	 * small font size is used.
	 * 
	 * @param propertySource
	 *            The propertySource for the current property.
	 * @return The font size class, or -1 if neither property is set.
	 */
	private static int resolveFontSize(final PropertySource propertySource) {
		if (propertySource != null
				&& !propertySource.isEmpty()
				&& (propertySource.isSet(10) || propertySource
						.isSet(11))) {

			int propValue = propertySource.getValue(10);

			// If property 11 is not type 9, the base is the small font size.
			int baseFontSize = StylePropertyCache.getFontSize(0);
			if (propertySource.getValueType(11) == 9) {
				// Here not forget the value was multicultified by 1000
				baseFontSize = propertySource
						.getValue(11) / 1000;
			}

			// When only property 11 is set, this still uses the value of property 10 to decide
			// scaling.
			return StylePropertyCache.getSizeClass(baseFontSize, propValue);
		}

		return -1;
	}

	/**
	 * Get the size class for the given font size.
	 * 
	 * @param baseFontSize
	 *            The base font size.
	 * @param propValue
	 *            The font size property value, which decides whether the
	 *            scaled sizes are used.
	 * @return The size class. 0.small 1.small.scaled 2.medium 3.medium.scaled
	 *         4.large 5.large.scaled
	 */
	public static final int getSizeClass(final int baseFontSize,
			final int propValue) {

		int sizeClass;
		// Even classes are unscaled, odd classes are scaled.
		final boolean fontScaled = 71 == propValue
				|| 72 == propValue
				|| propValue >= 700000;
		final int mediumFontSize = fontScaled ? StylePropertyCache.fontSizeMediumScaled
				: StylePropertyCache.fontSizeMedium;
		final int largeFontSize = fontScaled ? StylePropertyCache.fontSizeLargeScaled
				: StylePropertyCache.fontSizeLarge;

		// The thresholds are the medium and large heights, so any base below medium, including 0,
		// is small.
		if (baseFontSize < mediumFontSize) {
			sizeClass = 0;
		} else if (baseFontSize < largeFontSize) {
			sizeClass = 2;
		} else {
			sizeClass = 4;
		}

		// Scaled fonts use the odd class.
		if (fontScaled) {
			sizeClass++;
		}

		return sizeClass;
	}

	/**
	 * Get the font size in pixel for the size.
	 * 
	 * @param size
	 *            The size. 0.small 1.medium 2.large
	 * @param scaled
	 *            Whether it's scaled font size.
	 * @return The pixels for the font size.
	 */
	public static final int getFontSizeFor(final int size, final boolean scaled) {
		int fontSize;

		switch (size) {
		case 0:
			// small
			fontSize = scaled ? StylePropertyCache.fontSizeSmallScaled
					: StylePropertyCache.fontSizeSmall;
			break;
		case 1:
			// Medium
			fontSize = scaled ? StylePropertyCache.fontSizeMediumScaled
					: StylePropertyCache.fontSizeMedium;
			break;
		case 2:
			// Large
			fontSize = scaled ? StylePropertyCache.fontSizeLargeScaled
					: StylePropertyCache.fontSizeLarge;
			break;

		default:
			// Default to small font size.
			fontSize = StylePropertyCache.fontSizeSmall;
		}

		return fontSize;
	}

	/**
	 * Get the font size in pixel for the size class.
	 * 
	 * @param size
	 *            The size class. 0.small 1.small.scaled 2.medium 3.medium.scaled
	 *            4.large 5.large.scaled
	 * @return The pixels for the font size.
	 */
	public static int getFontSize(final int size) {
		int fontSize;
		switch (size) {
		case 0:
			fontSize = StylePropertyCache.fontSizeSmall;
			break;
		case 1:
			fontSize = StylePropertyCache.fontSizeSmallScaled;
			break;
		case 2:
			fontSize = StylePropertyCache.fontSizeMedium;
			break;
		case 3:
			fontSize = StylePropertyCache.fontSizeMediumScaled;
			break;
		case 4:
			fontSize = StylePropertyCache.fontSizeLarge;
			break;
		default:
			// Any size class other than 0 to 4, including -1, falls through to large scaled.
			fontSize = StylePropertyCache.fontSizeLargeScaled;
		}

		return fontSize;
	}

	/**
	 * Get the property kind.
	 * 
	 * @param property
	 *            The property index.
	 * @return The property kind: 3 for property 10, 1 for property 25, 5 for
	 *         property 26, 0 for others.
	 */
	public static int getPropertyKind(int property) {

		int propertyKind;
		switch (property) {
		case 10:
			propertyKind = 3;
			break;
		case 25:
			propertyKind = 1;
			break;
		case 26:
			propertyKind = 5;
			break;
		default:
			propertyKind = 0;
		}

		return propertyKind;

	}

}

/*
 * Describes one phone-number field: a name, an optional pattern, length limits, flags and options,
 * plus a mutable tag and maximum length. getAvailableWidth and getPreferredWidth turn these into
 * lengths, falling back to PhoneValidator values. Both ignore the field's own limits whenever the
 * phone.constraint.enable setting is anything other than the exact string true.
 */
import java.util.Vector;

public final class PhoneField {
   /**
    * Computed once when the class loads; used when maxLength is 0 or when constraints are off.
    */
   private static final int defaultMaxLength = PhoneValidator.maxLength(0);
   public final String name;
   public final String pattern;
   private String tag;
   private int maxLength;
   public final int minLength;
   public final boolean required;
   public final boolean editable;
   public final String[] options;
   public Vector items;

   public PhoneField(String name) {
      this(name, (String)null, 0, 0, true, false, (String[])null);
   }

   public PhoneField(String name, String pattern, int maxLength, int minLength, boolean required, boolean editable, String[] options) {
      this.name = name;
      this.pattern = pattern;
      this.maxLength = maxLength;
      this.minLength = minLength;
      this.required = required;
      this.editable = editable;
      this.options = options;
   }

   /**
    * Fields are equal when their names are; the argument is cast without a type check, so it is
    * expected to be a PhoneField.
    */
   public final boolean equals(Object o) {
      return this.name.equals(((PhoneField)o).name);
   }

   /**
    * Returns the region name stored under the name, not the name itself.
    */
   public final String toString() {
      return AppCore.getInstance().getRegionName(this.name);
   }

   public final void setTag(String tag) {
      this.tag = tag;
   }

   public final String getTag() {
      return this.tag;
   }

   public final int getMaxLength() {
      return this.maxLength;
   }

   public final void setMaxLength(int maxLength) {
      this.maxLength = maxLength;
   }

   /**
    * With maxLength 12 and pattern "+44" the result is 12 - 3 = 9; a maxLength of 0 uses the
    * default instead.
    */
   public final int getAvailableWidth() {
      if(!ConfigValues.getString("phone.constraint.enable", "true").equals("true")) {
         return defaultMaxLength;
      } else {
         int maxLength = this.maxLength == 0?defaultMaxLength:this.maxLength;
         // A field with no pattern (the root region, or one read with an empty pattern) counts 0.
         int patternWidth = this.pattern == null?0:this.pattern.length();
         return maxLength - patternWidth;
      }
   }

   /**
    * Returns 0 when constraints are off; a field without its own maximum gets
    * PhoneValidator.minLength(0) instead of the default-based width.
    */
   public final int getPreferredWidth() {
      if(!ConfigValues.getString("phone.constraint.enable", "true").equals("true")) {
         return 0;
      } else {
         return this.maxLength > 0?this.getAvailableWidth():PhoneValidator.minLength(0);
      }
   }
}

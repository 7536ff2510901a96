/**
 * This class just encapsulates an array of int values. It can be added on to, and then an array is created from it.
 */
public final class IntList
{
   /**
    * Internal data.
    */
   private int[] data;

   /**
    * The number of elements added so far.
    */
   private int size;

   /**
    * Initialize with a custom initial capacity.
    * 
    * @param capacity
    *           The size to start with.
    */
   public IntList(int capacity)
   {
      // A capacity of 0 is allowed and the first add grows it to 1; a negative capacity throws.
      data = new int[capacity];
   }

   /**
    * Initialize with the default initial capacity.
    */
   public IntList()
   {
      this(32);
   }

   /**
    * Add a new value to the list.
    * 
    * @param value
    *           The value to add.
    */
   public final void add(int value)
   {
      int newSize = size + 1;
      // is the new size bigger than the current capacity?
      if (newSize > data.length)
      {
         // make the new array, either twice as big, or one bigger, whatever is
         // more
         int[] oldArray = data;
         // The array doubles, so a capacity of 32 becomes 64 on the 33rd add.
         data = new int[Math.max(data.length << 1, newSize)];
         // copy old values into new array
         System.arraycopy(oldArray, 0, data, 0, size);
      }

      data[size] = value;
      size = newSize;
   }

   /**
    * Get an actual array.
    * 
    * @return The array that corresponds to this.
    */
   public final int[] toArray()
   {
      // is the final list too big?
      if (data.length != size)
      {
         // copy it to a new smaller array, and return that
         int[] selected = new int[size];
         System.arraycopy(data, 0, selected, 0, size);
         return selected;
      }
      // When the list is exactly full the internal array itself is returned, and since the next
      // add always reallocates, it is never written to again.
      return data;
   }
}

/**
 * Callback that receives the item id of a chosen menu leaf.
 */
public interface ItemListener
{
	void onItemSelected(int item);
}

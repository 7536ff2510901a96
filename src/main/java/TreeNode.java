/**
 * A leaf carries an item id that is passed to the listener. A folder carries children
 * instead.
 */
public final class TreeNode
{
		public String name;
		public boolean folder;
		public TreeNode[] children;
		public int itemId;
		
		public TreeNode(String name, int itemId)
		{
			this.name=name;
			this.itemId=itemId;
			folder=false;
		}
		
		public TreeNode(String name, TreeNode[] children)
		{
			this.name=name;
			this.children=children;
			folder=true;
		}
}

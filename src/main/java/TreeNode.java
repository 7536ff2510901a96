/**
 * A leaf carries an access value that is passed to the listener. A folder carries children
 * instead.
 */
public final class TreeNode
{
		public String name;
		public boolean folder;
		public TreeNode[] children;
		public int access;
		
		public TreeNode(String name, int access)
		{
			this.name=name;
			this.access=access;
			folder=false;
		}
		
		public TreeNode(String name, TreeNode[] children)
		{
			this.name=name;
			this.children=children;
			folder=true;
		}
}

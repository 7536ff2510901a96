/**
 * Scans each method of the loaded class on its own thread and appends every method whose
 * disassembly contains the search term to the method list. It records each match's method index in
 * an int array so the matches can be looked up later. The static containsSequence also serves
 * ClassSearchScreen for matching instruction sequences.
 */
public final class StackSearchTask
implements Runnable
{
	private Main owner;
	private String searchTerm;
	/**
	 * Slot 0 holds -1. Stored entries start at index 1, so valueAt and indexOf shift by one.
	 */
	private int[] stack={-1};
	
	public StackSearchTask(Main owner, String searchTerm)
	{
		this.owner=owner;
		this.searchTerm=searchTerm;
		(new Thread(this)).start();
	}
	
	public final int valueAt(int j)
	{
		return stack[j+1];
	}
	
	public final void removeAt(int j)
	{
		// Skips past the sentinel, and each later stored value drops by one; for example,
		// {-1,0,3,5} with removeAt(1) becomes {-1,0,4}.
		j++;
		if (j<stack.length&&j>0)
		{
			int[] nstack=new int[stack.length-1];
			System.arraycopy(stack,0,nstack,0,j);
			for (int i=0;i<stack.length-(j+1);i++)
			{
				nstack[j+i]=stack[j+1+i]-1;
			}
			stack=nstack;
		}
	}
	
	public final void push(int v)
	{
		int[] nstack=stack;
		int len=stack.length;
		stack=new int[len+1];
		System.arraycopy(nstack,0,stack,0,len);
		stack[len]=v;
	}
	
	public final int indexOf(int value)
	{
		int res=-1;
		for (int i=1;i<stack.length;i++)
		{
			if (stack[i]==value)
			{
				res=i-1;
				break;
			}
		}
		
		return res;
	}
	
	public static boolean containsSequence(int[] code, int[] insns)
	{
		boolean contains;
		int j;
		
		// Tries every start offset, and the bounds check stops a partial match at the end, so
		// {1,2,3,4} contains {2,3} but not {4,5}.
		for (int i=0,len=code.length;i<len;i++)
		{
			if (code[i]==insns[0])
			{
				contains=true;
				for (j=0;j<insns.length;j++)
				{
					if (i+j>=len||insns[j]!=code[i+j])
					{
						contains=false;
						break;
					}
				}
				if (contains)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public final void run()
	{
		owner.methodList.setTitleImage(owner.icons[6]);
		String[] methodNames=owner.classFile.getMethodNames();
		int i;
		int[] code;
		BytecodePrinter bp=new BytecodePrinter(owner.
											   classFile);
		owner.methodList.setTitleImage(owner.icons[6]);
		
		for (i=0;i<methodNames.length;i++)
		{
			owner.methodList.setTitle(methodNames[i]);
			code=owner.classFile.getCode(i);
			
			if (code!=null)
			{
				if (bp.disassemble(code).
					indexOf(searchTerm)
					!=-1)
				{
					owner.
						methodList.
						append(methodNames[i]+
								owner.
								classFile.
								getMethodDescriptor(i),
								owner.
								icons[5]);
					push(i);
				}
			}
		}
		owner.methodList.setTitle(searchTerm);
	}
}

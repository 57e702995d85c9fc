/*
 * A null data vector leaves the box unchanged. Offset type 0 places the top edge at the offset,
 * and any other type the bottom edge.
 */
package unnamed;

public abstract class LayoutBox extends Widget
{

	public void onReconfigure(TypedVector data)
	{
		if (data != null) setup(data);
	}
	
	public final void setOffset(int offsetType,int offset)
	{
		if (offsetType == 0) top = offset;
		else top = offset - height;
	}

};

/*
 * Timer task that moves a list's title eight pixels left and repaints it on each run, scrolling
 * long titles.
 */
import java.util.TimerTask;

final class ScrollTask
extends TimerTask
{
	private ChoiceList screen;
	
	ScrollTask(ChoiceList sender)
	{
		screen=sender;
	}
	
	public final void run()
	{
		ChoiceList.setTitleOffset(screen,ChoiceList.getTitleOffset(screen)-8);
		screen.repaint();
	}
}

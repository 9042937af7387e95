/*
 * Reorders which page views a ViewPager draws on top, based on how many children are drawn and on
 * where the current item sits relative to half of a caller-supplied total. setCounts supplies that
 * total and should be called before drawing, since it stays zero until then. Each case swaps two
 * draw slots by returning the base order of the other index.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CentralAlignPager extends ViewPager {
	/**
	 * Stays zero until setCounts runs; with zero, halftotal is 0 and any current item above 0
	 * takes the past-middle branch.
	 */
	private int numOfItems=0;
	
	public CentralAlignPager(Context context) {
		super(context);
	}
	public CentralAlignPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void setCounts(int count){
		numOfItems=count;
	}
	// Swaps the drawing order of selected children depending on the child count
	// and on whether the current item lies before or after the middle item.
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
	    setChildrenDrawingOrderEnabled(true);	    
	    int mid = getCurrentItem();
	    int total = numOfItems;
	    // Integer division: a total of 7 gives 3, so current item 3 matches neither branch and
	    // keeps the base order.
	    int halftotal=total/2;
	    int midView = childCount / 2;
	    
	    int ret=super.getChildDrawingOrder(childCount, i);
	    
	    // With five children, slots 2 and 4 swap whatever the current item, and the method returns
	    // early.
	    if(childCount==5){
	    	switch(i){
		    case 0:
		    break;
		    case 1:
		    break;
		    case 2:
		    	ret= super.getChildDrawingOrder(childCount,4);
		    break;
		    case 3:
		    break;
		    case 4:
		    	ret= super.getChildDrawingOrder(childCount, 2);
		    break;
		    }	
	    	return ret;
	    }
	    	
	    if(mid<halftotal){
	    	if( childCount==2 ){
			    switch(i){
			    case 0:
			    	ret= super.getChildDrawingOrder(childCount,1);
			    break;
			    case 1:
			    	ret= super.getChildDrawingOrder(childCount, 0);
			    break;
			    }
			}
	    	if( childCount==3 ){
			    switch(i){
			    case 0:
			    	// Three children: the outer slots 0 and 2 swap, and slot 1 keeps its place.
			    	ret= super.getChildDrawingOrder(childCount,2);
			    break;
			    case 1:
			    break;
			    case 2:
			    	ret= super.getChildDrawingOrder(childCount, 0);
			    break;
			    }	
			}else if(childCount==4){
			    switch(i){
			    case 0:
			    break;
			    case 1:
			    	// Four children before the middle: slots 1 and 3 swap.
			    	ret= super.getChildDrawingOrder(childCount,3);
			    break;
			    case 2:
			    break;
			    case 3:
			    	ret= super.getChildDrawingOrder(childCount, 1);
			    break;
			    }	
			}
	    }
	    else if(mid>halftotal){
	    	if(childCount==2){
    	    }
	    	else if(childCount==3){
	    	}
	    	else if(childCount==4){
	    		 switch(i){
	    		 case 0:
	    		 break;
	    		 case 1:
	    		 break;
	    		 case 2:
	    			 // Four children past the middle: slots 2 and 3 swap.
	    			 ret= super.getChildDrawingOrder(childCount,3);
	    		 break;
	    		 case 3:
	    			 ret= super.getChildDrawingOrder(childCount, 2);
	    		 break;
	    		 }
	    	} 
	    }
	    // Any other child count falls through with the base order.
	    return ret;
	}
}

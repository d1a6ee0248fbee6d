package pt.taltero.adlabdealer.interfaces;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import pt.taltero.adlabdealer.R;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilViews;

/**
 * Bridges an Activity and the javascript page in its WebView that draws the chart. The page calls
 * the getters and is pushed data through loadGraph().
 */
public class AndroidToFlotInterface {

	private final static String TAG = "AndroidToFlotInterface - ";

	Activity activity;
	WebView mWebView;
	
	public AndroidToFlotInterface(Activity activity, WebView wv) 
	{
		this.activity = activity;
		this.mWebView = wv;
	}
	
	/*
	 * Método a ser invocado pelo javascript no WebView
	 * para obter o título do gráfico
	 */
	public String getGraphTitle()
	{		
		return "Teste Gráfico Simples";
	} // end public String getGraphTitle()

	
	/*
	 * Método a ser invocado pelo Activity para
	 * carregar o gráfico
	 */
	public void loadGraph()
	{
		// One series given as a list of [x, y] points, wrapped in an outer array of series.
		String testPoints = "[ [[0, 0], [1, 1]] ]";
		// Runs GotGraph in the loaded page, so the page must define it before this is called.
		// WebView calls belong on the UI thread.
		mWebView.loadUrl("javascript:GotGraph("+ testPoints +")");	
		
	} // end public void loadGraph()
	
	/*
	 * Método a ser invocado pelo javascript no WebView
	 * para obter o estilo CSS do gráfico
	 */
	public String getChartStyle()
    {
		
		Context context = activity.getApplicationContext();
		
		// os valores calculados não são usados; o estilo tem tamanho fixo
		UtilViews.getPxFromDp(context, R.dimen.dashboardGraphsWidth);
		UtilViews.getPxFromDp(context, R.dimen.dashboardGraphsHeight);

		// Fixed size in CSS pixels, returned as is to the page.
		String style = "width:150px;height:150px";
		Log.i(TAG + "getChartStyle() - style: \"" + style + "\"");
    	
        return style;
        
    } // end public String getChartStyle()

	
	
} // end public class AndroidToFlotInterface

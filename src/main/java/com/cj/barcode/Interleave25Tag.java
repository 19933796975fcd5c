package com.cj.barcode;

import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
* Interleave 2 of 5 implementation
* 
*/
public class Interleave25Tag extends BodyTagSupport
{ 
    private String id = null;
    private int size = 1;
	private String sBody = null;
    
    public void setId(String newId)	{ id = newId; }
    public String getId() {	return id; }

    public void setSize(int newValue) {	size = newValue; }
    public int getSize() { return size; }
    
    public int doAfterBody() throws JspException 
	{	    
		BodyContent bodyContent = getBodyContent();

		if (bodyContent != null) 
		{
			sBody = bodyContent.getString();	
			bodyContent.clearBody();
		}
	
		return (SKIP_BODY);
	}
	
	public int doEndTag() throws JspException 
	{    	
		StringBuffer output = new StringBuffer("");

		//	hu... what if body was empty ?
		if (sBody == null)
		{
			sBody = "";
		}
		 
		//	remove spaces around body tag
		sBody = sBody.trim();
		
		//	i2o5 
		//	{ 0-9 }, must parse as a positive integer
		if (getInteger(sBody) <= 0)
		{
			// Reached when the body does not parse as a positive long, which includes all zeros,
			// non-digits and values above 9223372036854775807.
			throw new JspException("Interleave 2 of 5: invalid code " + sBody);
		}
		//	digits are encoded in pairs, so pad odd lengths with a leading zero
		if (sBody.length() % 2 != 0)
		{
			// For example 123 becomes 0123, because encode reads digits in pairs and needs an even
			// length.
			sBody = "0" + sBody;
		}
		
		//	how big should barcode be
		int nScale = size;	
		int nHeight = 6 * nScale*5;		//	6 = 30/5
		int nwBorder = nScale * 5;
		// With size 1 the two-digit body 12 gives a width of 12 + 20 + 30 + 2 + 10 = 74px.
		int nnwBorder = nScale * 2;

		//	calculate total length of barcode:
		//	3 narrow and 2 wide elements per digit, start/stop guards, plus 10px
		int nTotalLength = 	nnwBorder*3*sBody.length() + nwBorder*2*sBody.length() +
							nwBorder*6 + nnwBorder +
							10;
		
		HashMap hmap = new HashMap();
		// Each digit has five width digits, exactly two of them wide. pre is the narrow start
		// guard and post is the wide-narrow-narrow stop guard.
		hmap.put("0", "00110");
		hmap.put("1", "10001");
		hmap.put("2", "01001");
		hmap.put("3", "11000");
		hmap.put("4", "00101");
		hmap.put("5", "10100");
		hmap.put("6", "01100");
		hmap.put("7", "00011");
		hmap.put("8", "10010");
		hmap.put("9", "01010");
		hmap.put("pre", "0000");
		hmap.put("post", "100");
		
		String sNW0			= "border-left:"+nnwBorder+"px solid white;"+ "height:"+nHeight+"px"; 
		String sNW1			= "border-left:"+nnwBorder+"px solid black;"+ "height:"+nHeight+"px"; 
		String sW0    		= "border-left:"+nwBorder+"px solid white;"+ "height:"+nHeight+"px";
		String sW1    		= "border-left:"+nwBorder+"px solid black;"+ "height:"+nHeight+"px";

		HashMap hspans = new HashMap();
		hspans.put("00", "<span style='"+ sNW0 +"'>&#8204;</span>");
		hspans.put("01", "<span style='"+ sNW1 +"'>&#8204;</span>");
		hspans.put("10", "<span style='"+ sW0 +"'>&#8204;</span>");
		hspans.put("11", "<span style='"+ sW1 +"'>&#8204;</span>");
		
		//	encode body
		String sBarCodeBody = encode(sBody, hmap, hspans);
		
		//	main div
		output.append("<div");
		output.append(" style=\"border:5px solid white;");
		output.append("background:white;");
		output.append("width:"+nTotalLength+"px;");
		output.append("text-align:center;\"");
		if (id != null)
		{
			output.append(" id=\""+escapeAttribute(id)+"\"");
		}
		output.append(">");
		output.append(sBarCodeBody);
		output.append("<br>");
		output.append(sBody);
		output.append("</div>");

		try { pageContext.getOut().write(output.toString()); }
	    catch(Exception e) 
		{			 		
			 throw new JspException("Could not write data "+e.toString());
		}
	
	    dropData();
	    return EVAL_PAGE;
	}
	
	public void release() 
	{
	    dropData();
	    super.release();
	}
	
	private void dropData()
	{
		id		= null; 
		size	= 1;
		sBody	= null;
	} 

	private static String escapeAttribute(String value)
	{
		StringBuffer sb = new StringBuffer(value.length());
		for (int i=0;i<value.length();i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&':	sb.append("&amp;"); break;
				case '<':	sb.append("&lt;"); break;
				case '>':	sb.append("&gt;"); break;
				case '"':	sb.append("&quot;"); break;
				case '\'':	sb.append("&#39;"); break;
				default:	sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns -1 on any parse failure, so callers treat it like any other non-positive value.
	 */
	private long getInteger(String value) 
	{
		long out = -1;
		try	{
			out = Long.parseLong(value);
		}
		catch (Exception e)	{
			out = -1;	
		}
		return out; 
	}


	private String encode(String body, HashMap hmap, HashMap hspans)
	{
		String	out = "";
		String 	sBuffer = "";
	
		//	iterate through body, two digits at a time
		// Steps two digits at a time, so the body length must be even.
		for (int i=0;i<body.length();i=i+2)
		{
			String sChar	= body.substring(i,i+1);
			String sChar2	= body.substring(i+1,i+2);
			String encodedChar	= (String) hmap.get(sChar);
			String encodedChar2	= (String) hmap.get(sChar2);

			//	interleave bars of the first digit with spaces of the second
			for (int j=0;j<5;j++)
			{
				// The first digit supplies the bars and the second the spaces. For 12 the widths
				// run 1,0,0,1,0,0,0,0,1,1.
				sBuffer = sBuffer + encodedChar.substring(j,j+1) + encodedChar2.substring(j,j+1);
			}
		}

		sBuffer = hmap.get("pre") + sBuffer + hmap.get("post");
				
		// The start guard has four elements, so each pair starts on a black bar. The total of 4 +
		// 10 per pair + 3 elements is odd, so the code ends on a black bar.
		int cCurrent = 1;

		//	iterate
		for (int j=0;j<sBuffer.length();j++)
		{
			String sCurrent = sBuffer.substring(j,j+1);	
			out = out + hspans.get(sCurrent + cCurrent);
	
			if (cCurrent == 1)
			{
				cCurrent = 0;
			}
			else
			{
				cCurrent = 1;
			}
		}

		//	return result
		return out;
	}	
}

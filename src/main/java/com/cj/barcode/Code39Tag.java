package com.cj.barcode;

import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
* Code 39 implementation
* 
*/
public class Code39Tag extends BodyTagSupport
{ 
    private String id = null;
    private int size = 1;
	private String sBody = null;
    
    public void setId(String newId)	{ id = newId; }
    public String getId() {	return id; }

    public void setSize(int newValue) {	size = newValue; }
    public int getSize() { return size; }
    
    /**
     * Captures the body text once and clears it so the raw text is not written to the page;
     * SKIP_BODY stops the body being evaluated again.
     */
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

		//	code 39 
		//	{ 0-9 , A-Z , - . <space> $ / + % }
		if (sBody.length() == 0)
		{
			throw new JspException("Code 39: invalid code " + sBody);
		}
		//	convert to uppercase
		sBody = sBody.toUpperCase();
		//	add the start and stop character
		sBody = "*" + sBody + "*";
		
		//	how big should barcode be
		int nScale = size;	
		int nHeight = nScale * 6 * 5;		
		int nwBorder = nScale * 5;
		// Narrow elements are 2px and wide ones 5px per unit of size, and bars are 30px high. With
		// size 1 and a two-character body, four with start and stop, the width is
		// 56 - 5 + 60 + 5 + 4 + 10 = 130px.
		int nnwBorder = nScale * 2;
		
		//	calculate total length of barcode:
		//	7 narrow and 3 wide elements per char, 1px per char, plus 10px
		int nTotalLength = 	(7*nnwBorder)*sBody.length() - nwBorder +
							(3*nwBorder)*sBody.length() + nwBorder +
							sBody.length() +
							10;		
							
		HashMap hmap = new HashMap();
		String sNW0		= "border-left:"+nnwBorder+"px solid white;" + "height:"+nHeight+"px";
		String sNW1		= "border-left:"+nnwBorder+"px solid black;" + "height:"+nHeight+"px";
		String sW0    	= "border-left:"+nwBorder+"px solid white;" + "height:"+nHeight+"px";
		String sW1    	= "border-left:"+nwBorder+"px solid black;" + "height:"+nHeight+"px";		
		HashMap hspans = new HashMap();

		//	initiate matrix 
		hmap.put("0", "0001101000");
		hmap.put("1", "1001000010");
		hmap.put("2", "0011000010");
		hmap.put("3", "1011000000");
		hmap.put("4", "0001100010");
		hmap.put("5", "1001100000");
		hmap.put("6", "0011100000");
		hmap.put("7", "0001001010");
		hmap.put("8", "1001001000");
		hmap.put("9", "0011001000");
		hmap.put("A", "1000010010");
		hmap.put("B", "0010010010");
		hmap.put("C", "1010010000");
		hmap.put("D", "0000110010");
		hmap.put("E", "1000110000");
		hmap.put("F", "0010110000");
		hmap.put("G", "0000011010");
		hmap.put("H", "1000011000");
		hmap.put("I", "0010011000");
		hmap.put("J", "0000111000");
		hmap.put("K", "1000000110");
		hmap.put("L", "0010000110");
		hmap.put("M", "1010000100");
		hmap.put("N", "0000100110");
		hmap.put("O", "1000100100");
		hmap.put("P", "0010100100");
		hmap.put("Q", "0000001110");
		hmap.put("R", "1000001100");
		hmap.put("S", "0010001100");
		hmap.put("T", "0000101100");
		hmap.put("U", "1100000010");
		hmap.put("V", "0110000010");
		hmap.put("W", "1110000000");
		hmap.put("X", "0100100010");
		hmap.put("Y", "1100100000");
		hmap.put("Z", "0110100000");
		hmap.put("-", "0100001010");
		hmap.put(".", "1100001000");
		hmap.put(" ", "0110001000");
		hmap.put("$", "0101010000");
		hmap.put("/", "0101000100");
		hmap.put("+", "0100010100");
		hmap.put("%", "0001010100");
		hmap.put("*", "0100101000");

		// The key is the width digit followed by the colour digit, where 1 means black. The
		// invisible character gives each span content so its left border is drawn.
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
	
	/**
	 * Resets the attributes and body to their defaults after each use so a reused handler does not
	 * carry id, size or body into the next tag.
	 */
	private void dropData()
	{
		id		= null; 
		size	= 1;
		sBody	= null;
	} 

	/**
	 * Escapes the five characters that could end or break a double-quoted attribute value.
	 */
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

	private String encode(String body, HashMap hmap, HashMap hspans) throws JspException
	{
		String	out = "";
		// The colour starts black and flips after every element across the whole body. Every
		// pattern has ten elements, so each character starts with a black bar.
		int 	cCurrent = 1;
		
		//	iterate through body
		for (int i=0;i<body.length();i++)
		{
			String sChar = body.substring(i,i+1);
			String encodedChar = (String) hmap.get(sChar);
			if (encodedChar == null)
			{
				throw new JspException("Code 39: invalid code " + body);
			}
			//	process char
			for (int j=0;j<encodedChar.length();j++)
			{
				String sCurrent = encodedChar.substring(j,j+1);	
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
		}

		//	return result
		return out;
	}	
}

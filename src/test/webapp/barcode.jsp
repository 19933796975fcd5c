<%@ taglib uri="http://cj.com/barcode" prefix="bc" %><%
	//	the tag, body, id and size come from the request, so one page serves every case
	if ("code39".equals(request.getParameter("tag")))
	{
%><bc:code39 id="${param.id}" size="${param.size}">${param.body}</bc:code39><%
	}
	else
	{
%><bc:interleave25 id="${param.id}" size="${param.size}">${param.body}</bc:interleave25><%
	}
%>

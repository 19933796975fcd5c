<%@ taglib uri="http://cj.com/barcode" prefix="bc" %>
<html>
<body>
<bc:code39 id="code39" size="2">CODE-39</bc:code39>
<bc:interleave25>123</bc:interleave25>
</body>
</html>

/*
 * Holds the details of an XPath error: the expression string, a parent node and a missing node as
 * QNames, and a position. The fields start as null or 0 until they are set.
 */
package oracle.xml.shade.xpath;

import javax.xml.shade.namespace.QName;

public class XPathError
{
  private String xpath = null;
  private QName parentNode = null;
  private QName missingNode = null;
  private int position = 0;

  public XPathError() {}

  public String getXpath()
  {
    return xpath;
  }

  public void setXpath(String xpath)
  {
    this.xpath = xpath;
  }

  public QName getParentNode()
  {
    return parentNode;
  }

  public void setParentNode(QName parentNode)
  {
    this.parentNode = parentNode;
  }

  public QName getMissingNode()
  {
    return missingNode;
  }

  public void setMissingNode(QName missingNode)
  {
    this.missingNode = missingNode;
  }

  public int getPosition()
  {
    return position;
  }

  public void setPosition(int position)
  {
    this.position = position;
  }

}

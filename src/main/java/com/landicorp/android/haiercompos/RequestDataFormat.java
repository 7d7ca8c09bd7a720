/*
 * Two-character instruction codes stored in RequestData's contIns and sent as their character
 * bytes after the ID.
 */
package com.landicorp.android.haiercompos;

//中文注释为上端发送的命令
public class RequestDataFormat {
  //消费
  public static final String SALE = "01";
  //撤销
  public static final String VOID = "02";

  //管理员登录
  public static final String LOGIN = "51";
  //结算对账
  public static final String SETTLE = "52";
  //查询
    public static final String INQUERY = "61";
  //退货
  public static final String REFUND = "03";

  public static final String TEST = "99";
}

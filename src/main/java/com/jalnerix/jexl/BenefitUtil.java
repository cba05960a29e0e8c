package com.jalnerix.jexl;

import com.jalnerix.jexl.list.BenefitBusVlauUtil;
import com.jalnerix.jexl.list.BenefitValueUtil;

/**
 * <p>
 * Description： 责任算法动态向量算子<br>
 * </p>
 */
public class BenefitUtil {

    /**
    * qou: 查询： 询问责任动态变量动态向量算子
    */
    public final static BenefitValueUtil qou = new BenefitValueUtil();
    /**
    * busi: 评估算法： 责任计算常用动态向量算子
    */
    public final static BenefitBusVlauUtil busi = new BenefitBusVlauUtil();
    /**
    * quo: 引用算法： 责任计算引用算法
    */
    public final static BenefitValueUtil quo = new BenefitValueUtil();
}

/*
 * Assembles a service's configuration for a tenant, returning null when no service info exists and
 * otherwise attaching the service's template detail rows. When a source template id is given and
 * translations exist for it and the service, requestTran is set. Each detail row then copies the
 * value path and description from the translation row with the same id.
 */
package com.galromex.ds1.service;

import com.galromex.ds1.entity.MessageTemplateDetailEntity;
import com.galromex.ds1.entity.ServiceConfigEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServiceConfigService {
    @Autowired
    private NativeSQLService nativeSQLService;
    public ServiceConfigEntity getConfig(Integer srcTemplateId, Integer serviceId, Integer tenantId) throws Exception{
        ServiceConfigEntity serviceConfigEntity = nativeSQLService.getServiceInfo(serviceId, tenantId);
        if(serviceConfigEntity==null){
            return null;
        }
        List<MessageTemplateDetailEntity> detailsRequest = nativeSQLService.getServiceTemplateDetail(serviceId);
        if(srcTemplateId!=null){
            List<MessageTemplateDetailEntity> transRequest = nativeSQLService.getServiceParamsTrans(srcTemplateId, serviceId);
            if(transRequest!=null&&transRequest.size()!=0) {
                serviceConfigEntity.setRequestTran(true);
                for(MessageTemplateDetailEntity detail: detailsRequest) {
                    for(MessageTemplateDetailEntity tran:transRequest) {
                        // The first translation with a matching id wins; details with no match
                        // keep their own values.
                        if(detail.getId().equals(tran.getId())) {
                            detail.setValuePath(tran.getValuePath());
                            detail.setValueParamdesc(tran.getValueParamdesc());
                            break;
                        }
                    }
                }
            }
        }
        serviceConfigEntity.setTemplateDetails(detailsRequest);
        return serviceConfigEntity;
    }
}

package kd.sdk.sihc.soehrr.common.report.invoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.dto.CacheDto;

/**
 * The cached records of one sheet, by entity; records flagged DELETE stay until the cache is saved.
 */
public class CacheObjInvoker implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<CacheDto>> dtos = new LinkedHashMap<>();

    /** The entity's records not flagged DELETE, in the order they were cached. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getAllEnableByEntityId(String entityId) {
        return (List<T>) dtos.getOrDefault(entityId, new ArrayList<>()).stream()
                .filter(dto -> dto.getOperate() != OperateEnum.DELETE).collect(Collectors.toList());
    }

    public void setCacheDto(CacheDto dto) {
        dtos.computeIfAbsent(dto.getEntityId(), k -> new ArrayList<>()).add(dto);
    }

    public void setCacheDtoList(List<? extends CacheDto> dtoList) {
        dtoList.forEach(this::setCacheDto);
    }
}

/*
 * Static helpers that turn runtime entity-type properties into TreeNodes, filtered by a
 * PropTreeBuildOption. Node ids join a key prefix and the property name, and are wrapped in braces
 * when dynamic text is on. EntityFieldTreeBuilderImpl uses these to list a basedata field's
 * referenced properties. The class inherits the class-set check from BuildHelper.
 */
package kd.hr.brm.formplugin.web.copybos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;

/**
 *<P> 实体属性树构造辅助类<br>
 ***/
class PropTreeBuildHelper extends BuildHelper{
	/**
	 * [是否可添加属性子类型]<br>
	 *@param entityType
	 *@param invalidClsSet
	 *@param selectedEntity
	 *@return    boolean
	 */
	public static boolean canAddEntry(EntityType entityType,Collection<Class<?>> invalidClsSet,Set<String> selectedEntity){
		// Both conditions must hold: the type's class is not invalid, and its name appears in
		// selectedEntity.
		return !isAssignableFrom(invalidClsSet, entityType.getClass()) && selectedEntity.contains(entityType.getName());
	}
	
	/**
	 * [是否可添加属性]<br>
	 *@param property
	 *@param option
	 *@return    boolean
	 */
	public static boolean canAddProperty(IDataEntityProperty property,PropTreeBuildOption option){
		// Checks run in order: invalid types, then matched types (null or empty means no
		// restriction), then the matched property. A basedata matched property accepts candidates
		// for which isFromSampleMaster returns true. Any other matched property requires the
		// candidate to be an instance of its class.
		if(isAssignableFrom(option.getInvalidClassTypes(),property.getClass())){
			return false;
		}
		if(option.getMatchedClassTypes()!=null&&!option.getMatchedClassTypes().isEmpty()&&!isAssignableFrom(option.getMatchedClassTypes(),property.getClass())){
			return false;
		}
		if(option.getMatchedProperty()!=null){
			if(option.getMatchedProperty() instanceof BasedataProp){
				if(!((BasedataProp)option.getMatchedProperty()).isFromSampleMaster(property)){
					return false;
				}
			}else if(!option.getMatchedProperty().getClass().isInstance(property)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * [构造实体属性节点]<br/>
	 *@param property
	 *@param parentNode
	 *@param keyPrefix
	 *@param capPrefix
	 *@param isDynamicText
	 *@return    TreeNode
	 */
	public static TreeNode buildPropNode(IDataEntityProperty property,TreeNode parentNode,String keyPrefix,String capPrefix,boolean isDynamicText){
		// Example: keyPrefix "dept" and property "number" with dynamic text give the id
		// "{dept.number}". A blank prefix gives just "{number}". Text is the display name, or the
		// name when that is null, and is prefixed with capPrefix when not blank.
		TreeNode fldNode = new TreeNode();
	    DynamicProperty prop = (DynamicProperty)property;
	    if(prop!=null){
	    	 String fullPropName = StringUtils.isBlank(keyPrefix)?prop.getName():keyPrefix+ "." +prop.getName();
	    	 String fldNodeId = fullPropName;
	    	 if(isDynamicText){
	    		 fldNodeId = "{"+fullPropName+"}";
	    	 }
	         String fldNodeName = prop.getDisplayName()==null?prop.getName():prop.getDisplayName().toString();
	         if(StringUtils.isNotBlank(capPrefix)){
	        	 fldNodeName = capPrefix + "." + fldNodeName;
	         }
	         fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
	         fldNode.setIsOpened(false);
	    }
	    return fldNode;
	}
	
	/**
	 * [构造参考类型数据的所有可选属性节点]<br>
	 *@param refBDType     参考类型数据
	 *@param bdFieldNode   基础资料属性节点
	 *@param keyPrefix     属性键前缀
	 *@param capPrefix     标题前缀
	 *@param option        配置参数
	 *@return    List<TreeNode>
	 */
	public static List<TreeNode> buildRefBaseDataTypeNodes(MainEntityType refBDType,TreeNode bdFieldNode,String keyPrefix,String capPrefix,
			PropTreeBuildOption option){
		// A null type yields an empty list.
		if(refBDType==null)return new ArrayList<TreeNode>(0);
		List<TreeNode> refNodes = new ArrayList<TreeNode>();
		for(IDataEntityProperty refProp:refBDType.getFields().values()){
			// Multi-select reference properties are collected here, before the collection check
			// below.
			if(refProp instanceof MulBasedataProp){
				refNodes.addAll(buildRefMuliBaseProp2Node((MulBasedataProp)refProp, bdFieldNode, keyPrefix,capPrefix,option));
			} 
			if(refProp instanceof ICollectionProperty){
				continue;
			}
			if(refProp instanceof BasedataProp){
				refNodes.addAll(buildRefBaseProp2Node((BasedataProp)refProp, bdFieldNode, keyPrefix,capPrefix,option));
			}else if(canAddProperty(refProp, option)){
				refNodes.add(buildPropNode(refProp, bdFieldNode, keyPrefix,capPrefix,option.isDynamicText()));
			}
		}
		// Runs after every node is collected, so each text ends with its id. Example: "编码" becomes
		// "编码(dept.number)".
		refNodes.forEach(node->node.setText(node.getText() + "(" + node.getId() + ")"));
		return refNodes;
	}
	
	/**
	 * [构造单选参考节点]<br>
	 *@param refBDProp
	 *@param bdFieldNode
	 *@param keyPrefix
	 *@param capPrefix
	 *@param option
	 *@return    List<TreeNode>
	 */
	private static List<TreeNode> buildRefBaseProp2Node(BasedataProp refBDProp,TreeNode bdFieldNode,String keyPrefix,String capPrefix,
			PropTreeBuildOption option){
		// Returns a one-element list when the property passes canAddProperty, and an empty list
		// otherwise.
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		boolean matched = canAddProperty(refBDProp, option);
		TreeNode refPropNode = buildPropNode(refBDProp, bdFieldNode, keyPrefix,capPrefix,option.isDynamicText());
		if(matched){
			nodes.add(refPropNode);
		}
		return nodes;
	}
	
	/**
	 * [构造多引用参考节点]<br>
	 *@param refMuliBDProp
	 *@param bdFieldNode
	 *@param keyPrefix
	 *@param capPrefix
	 *@param option
	 *@return    List<TreeNode>
	 */
	private static List<TreeNode> buildRefMuliBaseProp2Node(MulBasedataProp refMuliBDProp,TreeNode bdFieldNode,String keyPrefix,String capPrefix,
			PropTreeBuildOption option){
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		boolean matched = canAddProperty(refMuliBDProp, option);
		TreeNode refPropNode = buildPropNode(refMuliBDProp, bdFieldNode, keyPrefix,capPrefix,option.isDynamicText());
		if(matched){
			nodes.add(refPropNode);
		}
		return nodes;
	}
	
	/**
	 * [构造实体的主键节点]<br>
	 *@param entityType
	 *@param entityNode
	 *@param option
	 *@return    List<TreeNode>
	 */
	public static List<TreeNode> buildPKFieldNode(EntityType entityType,TreeNode entityNode,PropTreeBuildOption option){
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		if(entityType.getPrimaryKey()!=null&&canAddProperty(entityType.getPrimaryKey(), option)){
			// The main entity's key is not prefixed. Entry keys are prefixed with the entity
			// node's id, and the text reads "<entity text>.内码(<id>)".
			String prefix = entityType instanceof MainEntityType?"":entityNode.getId();
			TreeNode idNode = buildPropNode(entityType.getPrimaryKey(), entityNode,prefix,"",option.isDynamicText());
			idNode.setText(String.format(ResManager.loadKDString("%1$s.内码(%2$s)", "PropTreeBuildHelper_2",
					"bos-metadata", new Object[0]), entityNode.getText(),idNode.getId()));
			nodes.add(idNode);
		}
		// A row-number node is added only for entry types that have a "seq" property passing the
		// filters. Its key is always prefixed with the entity node's id.
		if(entityType instanceof EntryType){
			IDataEntityProperty seqProp = entityType.getProperty("seq");
			boolean matched = seqProp!=null&&canAddProperty(seqProp, option);
			if(matched){
				TreeNode seqNode = buildPropNode(seqProp, entityNode,entityNode.getId(),"",option.isDynamicText());
				seqNode.setText(String.format(ResManager.loadKDString("%s.序号", "PropTreeBuildHelper_3",
						"bos-metadata", new Object[0]),entityNode.getText()));
				nodes.add(seqNode);
			}
		}
		return nodes;
	}
}
